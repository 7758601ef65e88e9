/*
 * Keeps a thread-safe list of discovery listeners and lets subclasses pass server-added and
 * server-removed events to each listener in the order they were registered. Subclasses supply
 * announce, unannounce and destroy.
 */
package com.garletia.discovery;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base {@link DiscoveryEngine} that hands its events to the registered listeners.
 */
public abstract class AbstractListenerBasedDiscoveryEngine<T extends ServerIdentifier> implements DiscoveryEngine {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final String id;

    /**
     * A copy-on-write list means each fire loop walks a snapshot, so a listener added during a
     * fire is only called from the next event on.
     */
    private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<DiscoveryListener>();

    protected AbstractListenerBasedDiscoveryEngine(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Does nothing here; subclasses override it when they need setup.
     */
    public void initialize() throws Exception {
    }

    public void addDiscoveryListener(DiscoveryListener listener) {
        listeners.add(listener);
    }

    protected void fireServerAdded(DiscoveryEvent event) {
        // Listeners run on the calling thread, and an exception thrown by one stops the call from
        // reaching the listeners after it.
        for (DiscoveryListener listener : listeners) {
            listener.serverAdded(event);
        }
    }

    protected void fireServerRemoved(DiscoveryEvent event) {
        for (DiscoveryListener listener : listeners) {
            listener.serverRemoved(event);
        }
    }
}
