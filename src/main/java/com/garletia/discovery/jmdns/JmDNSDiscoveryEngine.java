/*
 * Announces servers and discovers other servers over multicast DNS through JmDNS instances, in one
 * of two modes: discovery or announcement, chosen by flags set before initialize, and never both.
 * In discovery mode a starter thread waits three seconds, builds the discovery instance and
 * schedules a daemon task that lists services of the configured type, turns each into an
 * identifier, and fires added and removed events based on the timestamps kept in lastDiscovery. In
 * announcement mode, announce builds a ServiceInfo per identifier and registers it on every
 * announcement instance, and serviceInfos keeps it so unannounce can unregister it. destroy stops
 * the task and closes all instances, and the test.mode system property turns initialize and
 * destroy into no-ops.
 */
package com.garletia.discovery.jmdns;

import com.garletia.discovery.AbstractListenerBasedDiscoveryEngine;
import com.garletia.discovery.DiscoveryEngine;
import com.garletia.discovery.ServerIdentifier;
import com.garletia.discovery.ServerMetadataFactory;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * {@link com.garletia.discovery.DiscoveryEngine} that uses
 * <a href="http://jmdns.sourceforge.net">JmDNS</a> to announce and discover servers.
 */
public class JmDNSDiscoveryEngine<T extends ServerIdentifier> extends AbstractListenerBasedDiscoveryEngine<T> {

    /**
     * Passed to the superclass and used as the engine's id.
     */
    public static final String DISCOVERY_ENGINE_ID = "jmdns";

    /**
     * Used both as the type listed in each discovery cycle and as the type of every announced
     * ServiceInfo, so it must be set before initialize or announce.
     */
    private String serviceType;
	
    /**
     * May be null; when present its metadata is merged last into announced properties and so
     * overrides any key of the same name.
     */
    private final ServerMetadataFactory serverMetadataFactory;

    /**
     * Keys of the announced TXT properties; toString gives the key as written, e.g. AGENT_VERSION
     * gives "agent-version".
     */
    protected enum Properties {
        INSTANCE_ID("instanceId"), 
        INSTANCE_NAME("instanceName"),
        TYPE("type"), 
        AGENT_VERSION("agent-version"), 
        PAIRED("paired"), 
        PAIRABLE("pairable");

        private final String id;

        private Properties(String id) {
            this.id = id;
        }

        public String toString() {
            return this.id;
        }
    }

    /**
     * Both lists are read and rebuilt only through synchronized methods on this engine, and
     * refresh empties and refills the same list object instead of replacing it.
     */
    private List<JmDNS> zeroconfsAnouncement = new LinkedList<JmDNS>();
    private List<JmDNS> zeroconfsDiscovery = new LinkedList<JmDNS>();

    /**
     * Read once when the engine is built: "true" (any case) gives a single default JmDNS for
     * announcement; anything else, or no value, gives one instance per usable local address.
     */
    private static final String BIND_LOCALHOST_ANOUNCEMENT_PROPERTY_NAME = "jmdns.bind.localhost";

    // TODO: review this property and see if keep it or not
    private final boolean bindLocalHostAnnoucement = Boolean
            .valueOf(System.getProperty(BIND_LOCALHOST_ANOUNCEMENT_PROPERTY_NAME));

    // servers last discovery time, used to remove servers that are no longer
    // announced
    private final ConcurrentMap<T, Long> lastDiscovery = new ConcurrentHashMap<T, Long>();

    /**
     * Keyed by the identifier given to announce, so unannounce must receive an equal identifier;
     * holds the original ServiceInfo, while each JmDNS is given a clone.
     */
    private final Map<ServerIdentifier, ServiceInfo> serviceInfos = new ConcurrentHashMap<ServerIdentifier, ServiceInfo>();

    protected static final String DISCOVERY_THREAD_NAME = "JmDNS Discovery";

    // delay between discovery cycles, defaults to 2 seconds
    private final long discoveryDelay;

    /**
     * In milliseconds; used both as the first delay and as the gap between the end of one cycle
     * and the start of the next.
     */
    protected static final long DEFAULT_DISCOVERY_DELAY = 2000;

    // time after which a discovered server is invalid (does not return up to now)
    private long discoveryValidityThreshold;

    /**
     * In milliseconds; with the default 2000 ms delay, a server absent for a little over 30 cycles
     * is reported removed.
     */
    protected static final long DEFAULT_DISCOVERY_VALIDITY_THRESHOLD = 60000;

    // Executor that process server discovery
    private ScheduledExecutorService discoveryExecutor;

    // thread that starts discovery after a delay, cleared by destroy
    private Thread discoveryStarter;
    
    /**
     * Must not be true together with enableAnouncement, which initialize checks.
     */
    private boolean enableDiscovery;
    
    private boolean enableAnouncement;

    /**
     * No metadata factory, so announced properties come only from the identifier.
     */
    public JmDNSDiscoveryEngine() {
        this(null, DEFAULT_DISCOVERY_DELAY, DEFAULT_DISCOVERY_VALIDITY_THRESHOLD);
    }

    public JmDNSDiscoveryEngine(final ServerMetadataFactory serviceMetadataFactory) {
        this(serviceMetadataFactory, DEFAULT_DISCOVERY_DELAY, DEFAULT_DISCOVERY_VALIDITY_THRESHOLD);
    }

    /**
     * Times are in milliseconds and are not checked; a delay of zero or less makes
     * scheduleWithFixedDelay throw when discovery starts.
     */
    public JmDNSDiscoveryEngine(final ServerMetadataFactory serviceMetadataFactory, final long discoveryDelay,
                                final long discoveryValidityThreshold) {
        super(DISCOVERY_ENGINE_ID);
        this.serverMetadataFactory = serviceMetadataFactory;
        this.discoveryDelay = discoveryDelay;
        this.discoveryValidityThreshold = discoveryValidityThreshold;
    }

    protected final String getServiceType() {
        return serviceType;
    }	

	public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
    public void setEnableDiscovery(boolean enableDiscovery) {
    	this.enableDiscovery = enableDiscovery;
    }
    
    public boolean isEnableAnouncement() {
    	return enableAnouncement;
    }
    
    public void setEnableAnouncement(boolean enableAnouncement) {
    	this.enableAnouncement = enableAnouncement;
    }

    /**
     * Discovery starts asynchronously and its failures are only logged, while announcement
     * instances are built synchronously, so their IOException reaches the caller.
     */
    @Override
    public void initialize() throws Exception {
        if (isTestMode()) {
            return;
        }
        // Rejected before any instance or thread is created.
        if (enableAnouncement && enableDiscovery) {
        	throw new IllegalStateException("Cannot have both discovery and anoucement enable at the same time.");
        }
        if (enableDiscovery) {
        	try {
    			// The superclass is initialized before the starter thread exists.
    			super.initialize();
    			discoveryStarter = new Thread(new Runnable() {
    		    	@Override
    				public void run() {
    					try {
    						// Discovery only begins three seconds after initialize returns.
    						Thread.sleep(3000);
    						synchronized (JmDNSDiscoveryEngine.this) {
    							// destroy sets discoveryStarter to null under this same lock, so
    							// if destroy ran during the sleep the thread returns without
    							// building instances or scheduling discovery.
    							if (discoveryStarter != Thread.currentThread()) {
    								return;
    							}
    							refreshZeroconfsDiscovery();
    							startDiscovery();
    						}
    					} catch (Exception e) {
    						if (log.isWarnEnabled()) {
    							log.warn("Got exception while initializing JmDNS discvery process", e);
    						}
    					}
    				}
    			});
    			discoveryStarter.start();
    		} catch (Exception e) {
    			if (log.isWarnEnabled()) {
    				log.warn("Got exception while initializing JmDNS internal", e);
    			}
    		}	
        }
        if (isEnableAnouncement()) {
        	refreshZeroconfsAnouncement();
        }
    }

    /**
     * Rebuilds the discovery instances, closing any previous ones, then schedules the periodic
     * cycle on a new single daemon thread, so a running discovery cannot keep the JVM alive;
     * called by the starter thread while it holds this engine's lock.
     */
    protected final void startDiscovery() throws IOException {
        refreshZeroconfsDiscovery();

        discoveryExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(final Runnable runnable) {
                Thread thread = new Thread(runnable, DISCOVERY_THREAD_NAME);
                thread.setDaemon(true);
                return thread;
            }
        });

        // With a fixed delay the next cycle starts only after the previous one ends, so cycles
        // never overlap, and the catch below matters because an exception escaping a scheduled
        // task would stop all later runs.
        discoveryExecutor.scheduleWithFixedDelay(new Runnable() {
            @SuppressWarnings("boxing") 
            public void run() {
                try {
                    // A set, so a service seen through several instances counts once, as decided
                    // by the identifier's equals and hashCode.
                    Set<T> discovered = new HashSet<T>();

                    for (final JmDNS zeroconf : getZeroconfsDiscovery()) {
                        final ServiceInfo[] serviceInfos = zeroconf.list(getServiceType());
                        // TODO: to clean-up log statements. We should log the fact that
                        // we discovered a metho/RPC and not a JMDNS service
                        for (ServiceInfo serviceInfo : serviceInfos) {
                            log.debug("Discovered server: " + serviceInfo);
                            discovered.add(createServerIdentifier(serviceInfo));
                        }
                    }

                    // update discovery time
                    Long discoveryTime = System.currentTimeMillis();
                    // put returns null only for a server not already tracked, so serverAdded fires
                    // once per appearance and later sightings just refresh the timestamp.
                    for (T serverIdentifier : discovered) {
                        if (lastDiscovery.put(serverIdentifier, discoveryTime) == null) {
                            fireServerAdded(new DiscoveryEngine.DiscoveryEvent(JmDNSDiscoveryEngine.this, serverIdentifier));
                        }
                    }

                    // Runs after the timestamp update, so servers seen in this cycle have the
                    // current time and survive; e.g. last seen at 0 with a 60000 threshold, it is
                    // removed at the first cycle after 60000.
                    Iterator<Map.Entry<T, Long>> serverIdentifierEntryIterator = lastDiscovery.entrySet().iterator();
                    while (serverIdentifierEntryIterator.hasNext()) {
                        Map.Entry<T, Long> entry = serverIdentifierEntryIterator.next();
                        if (hasNotBeenRecentlyAnnounced(entry.getKey(), entry.getValue())) {
                            serverIdentifierEntryIterator.remove();
                            fireServerRemoved(new DiscoveryEngine.DiscoveryEvent(JmDNSDiscoveryEngine.this, entry.getKey()));
                        }
                    }
                } catch (Exception e) {
                    // TODO: to clean-up log statements. We should log the fact that
                    // we failed at discovering a metho/RPC and not a JMDNS service
                    log.error("Periodic discovery failed", e);
                }
            }
        }, discoveryDelay, discoveryDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing if discovery never started or was already stopped; shutdownNow also interrupts
     * a cycle that is running.
     */
    protected final void stopDiscovery() {
        if (discoveryExecutor != null && !discoveryExecutor.isShutdown()) {
            discoveryExecutor.shutdownNow();
        }
    }

    /**
     * The comparison is strict, so a server last seen exactly the threshold ago is still kept.
     */
    @SuppressWarnings("boxing")
    protected boolean hasNotBeenRecentlyAnnounced(ServerIdentifier serverIdentifier, Long discoveryTime) {
        return System.currentTimeMillis() - discoveryTime > discoveryValidityThreshold;
    }

    /**
     * Creates a new set of JmDNS instances that represent a "zeroconf" anouncement
     * instance.
     * 
     * @throws IOException
     */
    protected final synchronized void refreshZeroconfsAnouncement() throws IOException {
        // Old instances are closed and removed before the new ones are added, so the list never
        // holds both sets.
        shutdownZeroconfsAnouncement();
        zeroconfsAnouncement.addAll(createZeroconfsAnouncement());
    }

    /**
     * Actual creation of a {@link JmDNS} server representing a zeroconf announcment
     * instance.
     * 
     * @return the list of created anouncement {@link JmDNS} servers
     * @throws IOException
     */
    protected List<JmDNS> createZeroconfsAnouncement() throws IOException {
        // Returns an empty list when the address filter leaves nothing, in which case announce
        // registers nowhere.
        List<JmDNS> zeroconfs = new LinkedList<JmDNS>();
        if (bindLocalHostAnnoucement) {
            zeroconfs.add(JmDNS.create());
        } else {
            for (final InetAddress inetAddress : getAllInetAddresses()) {
                zeroconfs.add(JmDNS.create(inetAddress));
            }
        }
        return zeroconfs;
    }

    /**
     * Returns the list of JmDNS instances that represent a "zeroconf"
     * anouncement instance.
     */
    protected final synchronized List<JmDNS> getZeroconfsAnouncement() {
        return zeroconfsAnouncement;
    }
    
    /**
     * Creates a new set of JmDNS instances that represent a "zeroconf" discovery
     * instance.
     * 
     * @throws IOException
     */
    protected final synchronized void refreshZeroconfsDiscovery() throws IOException {
        shutdownZeroconfsDiscovery();
        zeroconfsDiscovery.addAll(createZeroconfsDiscovery());
    }

    /**
     * Actual creation of JmDNS instance/s representing a zeroconf discovery
     * instance.
     * 
     * @return the list of created discovery {@link JmDNS} servers
     * @throws IOException
     */
    protected List<JmDNS> createZeroconfsDiscovery() throws IOException {
        // The single default JmDNS; subclasses may return more instances, which are all listed in
        // each cycle.
        return Collections.singletonList(JmDNS.create());
    }

    /**
     * Returns the list of JmDNS instances that represent a "zeroconf"
     * discovery instance.
     */
    protected final synchronized List<JmDNS> getZeroconfsDiscovery() {
        return zeroconfsDiscovery;
    }

    /**
     * Keeps only addresses that are not wildcard, multicast, loopback or IPv6, i.e. the host's
     * routable IPv4 addresses.
     */
    protected List<InetAddress> getAllInetAddresses() throws SocketException {
        List<InetAddress> allInetAddresses = new LinkedList<InetAddress>();
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            Enumeration<InetAddress> inteAddresses = networkInterface.getInetAddresses();
            while (inteAddresses.hasMoreElements()) {
                InetAddress inetAddress = inteAddresses.nextElement();
                if (!(inetAddress.isAnyLocalAddress() || inetAddress.isMulticastAddress()
                        || inetAddress.isLoopbackAddress() || inetAddress instanceof Inet6Address)) {
                    allInetAddresses.add(inetAddress);
                }
            }
        }
        return allInetAddresses;
    }

    /**
     * Always builds a plain ServerIdentifier and casts it unchecked to T, so an engine whose T is
     * a subclass must override this method.
     */
    @SuppressWarnings("unchecked")
    protected T createServerIdentifier(ServiceInfo serviceInfo) {
        ServerIdentifier serverIdentifier = new ServerIdentifier();
        serverIdentifier.setId(createId(serviceInfo));
        serverIdentifier.setType(serviceInfo.getPropertyString(Properties.TYPE.toString()));
        serverIdentifier.setAgentVersion(serviceInfo.getPropertyString(Properties.AGENT_VERSION.toString()));
        serverIdentifier.setHost(serviceInfo.getHostAddress());
        serverIdentifier.setPort(serviceInfo.getPort());
        serverIdentifier.setName(createDefaultServerName(serviceInfo));

        Map<String, String> configuration = new HashMap<String, String>();
        // Every TXT property is copied, including the ones already mapped to fields above.
        for (final Enumeration<String> propertyName = serviceInfo.getPropertyNames(); propertyName.hasMoreElements();) {
            final String name = propertyName.nextElement();
            configuration.put(name, serviceInfo.getPropertyString(name));
        }
        serverIdentifier.setConfiguration(configuration);
        return (T) serverIdentifier;
    }

    protected String createId(ServiceInfo serviceInfo) {
        return String.format("%s:%s:%s", getId(), serviceInfo.getHostAddress(), serviceInfo.getPort());
    }

    /**
     * Uses the instanceName property when present, otherwise composes a name from a fixed prefix,
     * the type property, host and port.
     */
    protected String createDefaultServerName(ServiceInfo serviceInfo) {
        String serviceName = serviceInfo.getPropertyString(Properties.INSTANCE_NAME.toString());
        return (serviceName == null) ? "Mule-" + serviceInfo.getPropertyString(Properties.TYPE.toString()) + "@" + serviceInfo
                .getHostAddress() + ":" + serviceInfo.getPort() : serviceName;
    }

    /**
     * Calling this before announcement instances exist still records the ServiceInfo, but
     * registers it nowhere.
     */
    public void announce(ServerIdentifier identifier) throws IOException {
        ServiceInfo serviceInfo = createServiceInfo(identifier);
        serviceInfos.put(identifier, serviceInfo);
        for (final JmDNS zeroconf : getZeroconfsAnouncement()) {
            // Each instance gets its own clone, while the original stays in serviceInfos.
            zeroconf.registerService(serviceInfo.clone());
        }
    }
    
    /**
     * An identifier that was never announced, or was already unannounced, is only logged.
     */
    public void unannounce(ServerIdentifier identifier) throws IOException {
        final ServiceInfo serviceInfo = serviceInfos.remove(identifier);
        if (serviceInfo == null) {
            if (log.isWarnEnabled()) {
                log.warn("Tried to unannounce unknown <" + identifier + ">");
            }
            return;
        }
        for (final JmDNS zeroconf : getZeroconfsAnouncement()) {
            zeroconf.unregisterService(serviceInfo);
        }
    }

    /**
     * Creates the {@link ServiceInfo} to announce for the given
     * {@link ServerIdentifier}. Overrides must include the properties in the
     * original {@link ServerIdentifier} instance.
     * 
     * @param identifier
     *            original {@link ServerIdentifier} data
     * @return a new {@link ServiceInfo} represented by the received
     *         {@link ServerIdentifier}
     */
    protected ServiceInfo createServiceInfo(ServerIdentifier identifier) {
        // Starts from the identifier's configuration, so fixed keys below override same-named
        // configuration entries; Hashtable rejects nulls, so the configuration, its keys and
        // values and the id must not be null.
        Hashtable<String, String> properties = new Hashtable<String, String>(identifier.getConfiguration());
        properties.put(Properties.INSTANCE_ID.toString(), identifier.getId());
        if (identifier.getName() != null) {
            properties.put(Properties.INSTANCE_NAME.toString(), identifier.getName());
        }
        properties.put(Properties.PAIRABLE.toString(), String.valueOf(identifier.isPairable()));
        properties.put(Properties.PAIRED.toString(), String.valueOf(identifier.isPaired()));
        if (serverMetadataFactory != null) {
            properties.putAll(serverMetadataFactory.createServerMetadata());
        }

        // The two -1 arguments are passed as the record's weight and priority.
        return ServiceInfo.create(getServiceType(), identifier.getId(), identifier.getPort(), -1, -1,
                properties);
    }

    public ServerMetadataFactory getServerMetadataFactory() {
        return this.serverMetadataFactory;
    }

    /**
     * A failing close is logged and the next instance is still closed; the list is emptied
     * regardless.
     */
    private synchronized void shutdownZeroconfsAnouncement() {
        for (final JmDNS zeroconf : getZeroconfsAnouncement()) {
            try {
                zeroconf.close();
            } catch (IOException e) {
                if (log.isWarnEnabled()) {
                    log.warn("Got exception while closing <" + zeroconf + ">", e);
                }
            }
        }
        zeroconfsAnouncement.clear();
    }

    private synchronized void shutdownZeroconfsDiscovery() {
        for (final JmDNS zeroconf : getZeroconfsDiscovery()) {
            try {
                zeroconf.close();
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn(String.format("Exception while shutting down <%s>", zeroconf), e);
                }
            }
        }
        zeroconfsDiscovery.clear();
    }

    /**
     * The starter is cleared first so a pending starter cannot begin discovery, and the task is
     * stopped before instances close so no cycle lists services on a closed instance.
     */
    public void destroy() {
        if (isTestMode())
            return;
        synchronized (this) {
            discoveryStarter = null;
        }
        stopDiscovery();
        shutdownZeroconfsAnouncement();
        shutdownZeroconfsDiscovery();
        this.lastDiscovery.clear();
        for (final JmDNS zeroconf : getZeroconfsAnouncement()) {
            zeroconf.unregisterAllServices();
        }
        // After this, unannounce of any earlier identifier only logs a warning.
        this.serviceInfos.clear();
    }

    /**
     * Read on every call, so the property can change between initialize and destroy.
     */
    private boolean isTestMode() {
        return Boolean.parseBoolean(System.getProperty("test.mode", "false"));
    }

}
