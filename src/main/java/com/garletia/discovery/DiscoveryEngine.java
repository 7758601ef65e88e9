package com.garletia.discovery;

import java.io.IOException;
import java.util.EventObject;

/**
 * Announces servers and discovers the servers that others announce.
 */
public interface DiscoveryEngine {

    String getId();

    void initialize() throws Exception;

    void destroy();

    void announce(ServerIdentifier identifier) throws IOException;

    void unannounce(ServerIdentifier identifier) throws IOException;

    void addDiscoveryListener(DiscoveryListener listener);

    /**
     * A server found or lost by a {@link DiscoveryEngine}.
     */
    class DiscoveryEvent extends EventObject {

        private static final long serialVersionUID = 1L;

        private final ServerIdentifier serverIdentifier;

        public DiscoveryEvent(Object source, ServerIdentifier serverIdentifier) {
            super(source);
            this.serverIdentifier = serverIdentifier;
        }

        public ServerIdentifier getServerIdentifier() {
            return serverIdentifier;
        }
    }

    /**
     * Told when a server appears or goes away.
     */
    interface DiscoveryListener {

        void serverAdded(DiscoveryEvent event);

        void serverRemoved(DiscoveryEvent event);
    }
}
