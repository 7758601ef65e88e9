package com.garletia.discovery;

import java.util.Map;

/**
 * Supplies extra metadata that a {@link DiscoveryEngine} announces along with a server.
 */
public interface ServerMetadataFactory {

    Map<String, String> createServerMetadata();
}
