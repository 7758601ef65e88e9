/*
 * Starts one announcing and one discovering engine on a test service type and collects what the
 * discoverer reports in maps keyed by id, polling them until the expected count arrives. The tests
 * check what the engines report for announced servers, that discovery continues after a failed
 * cycle, removal of a server after it is unannounced, that enabling both modes is refused, and
 * that test mode opens no JmDNS. After each test, both engines are destroyed and must hold no
 * JmDNS instances.
 */
package com.garletia.discovery.jmdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;

import com.garletia.discovery.DiscoveryEngine.DiscoveryEvent;
import com.garletia.discovery.DiscoveryEngine.DiscoveryListener;
import com.garletia.discovery.ServerIdentifier;
import com.garletia.discovery.ServerMetadataFactory;

/**
 * Runs the engine over real JmDNS bound to loopback (see the surefire settings in pom.xml).
 */
public class JmDNSDiscoveryEngineTest {

    private static final String SERVICE_TYPE = "_garletia-test._tcp.local.";

    /**
     * Both values go to the engine constructor; the removal test sleeps twice the validity
     * threshold, 3000 ms, as milliseconds.
     */
    private static final long DISCOVERY_DELAY = 200;

    private static final long VALIDITY_THRESHOLD = 1500;

    /**
     * Concurrent maps, because listener callbacks write to them while waitFor polls their size.
     * Keying by id collapses repeated events for the same server into one entry.
     */
    private final Map<String, ServerIdentifier> added = new ConcurrentHashMap<String, ServerIdentifier>();

    private final Map<String, ServerIdentifier> removed = new ConcurrentHashMap<String, ServerIdentifier>();

    private JmDNSDiscoveryEngine<ServerIdentifier> announcer;

    private JmDNSDiscoveryEngine<ServerIdentifier> discoverer;

    @After
    public void destroyEngines() {
        // Undoes the property that testModeOpensNoJmDNS sets, so it does not leak into later
        // tests.
        System.clearProperty("test.mode");
        destroy(announcer);
        destroy(discoverer);
    }

    private static void destroy(JmDNSDiscoveryEngine<ServerIdentifier> engine) {
        if (engine != null) {
            engine.destroy();
            // Destroy must release every JmDNS instance in both modes; a leftover entry fails the
            // test here.
            assertTrue(engine.getZeroconfsAnouncement().isEmpty());
            assertTrue(engine.getZeroconfsDiscovery().isEmpty());
        }
    }

    private static JmDNSDiscoveryEngine<ServerIdentifier> engine(ServerMetadataFactory factory, boolean announce,
            boolean discover) {
        return configure(new JmDNSDiscoveryEngine<ServerIdentifier>(factory, DISCOVERY_DELAY, VALIDITY_THRESHOLD),
                announce, discover);
    }

    private static JmDNSDiscoveryEngine<ServerIdentifier> configure(JmDNSDiscoveryEngine<ServerIdentifier> engine,
            boolean announce, boolean discover) {
        engine.setServiceType(SERVICE_TYPE);
        engine.setEnableAnouncement(announce);
        engine.setEnableDiscovery(discover);
        return engine;
    }

    /**
     * The "type" configuration entry is what the discovered identifier is expected to carry as its
     * type (checked in the first test).
     */
    private static ServerIdentifier server(String id, String name, int port) {
        ServerIdentifier server = new ServerIdentifier();
        server.setId(id);
        server.setName(name);
        server.setPort(port);
        server.setPairable(true);
        server.getConfiguration().put("type", "node");
        return server;
    }

    private void startBoth(ServerMetadataFactory factory, ServerIdentifier... servers) throws Exception {
        announcer = engine(factory, true, false);
        // Reuses a discoverer that a test has already built, such as the one that fails once, and
        // otherwise makes a plain one.
        if (discoverer == null) {
            discoverer = engine(null, false, true);
        }
        // Registered on every call, so the discoverer reports into this test's maps.
        discoverer.addDiscoveryListener(new DiscoveryListener() {
            public void serverAdded(DiscoveryEvent event) {
                added.put(event.getServerIdentifier().getId(), event.getServerIdentifier());
            }

            public void serverRemoved(DiscoveryEvent event) {
                removed.put(event.getServerIdentifier().getId(), event.getServerIdentifier());
            }
        });
        announcer.initialize();
        discoverer.initialize();
        for (ServerIdentifier server : servers) {
            announcer.announce(server);
        }
        // Blocks until one added entry per announced server exists. Servers with the same id would
        // count once.
        waitFor(added, servers.length);
    }

    private static void waitFor(Map<String, ServerIdentifier> events, int count) throws InterruptedException {
        // Polls every 100 ms for up to 30 seconds; fail throws, which ends the loop with a message
        // that lists the ids seen so far.
        long deadline = System.currentTimeMillis() + 30000;
        while (events.size() < count) {
            if (System.currentTimeMillis() > deadline) {
                fail("expected " + count + " events, got " + events.keySet());
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void announcedServersReachTheListenerAsAdded() throws Exception {
        // The factory's "zone" entry must appear on every announced server, including beta, whose
        // name is null.
        startBoth(new ServerMetadataFactory() {
            public Map<String, String> createServerMetadata() {
                return Collections.singletonMap("zone", "north");
            }
        }, server("alpha-id", "alpha", 18080), server("beta-id", null, 18081));

        // Discovered ids are expected in the form jmdns:host:port, not the announced id, which is
        // expected back under the "instanceId" key of the configuration.
        ServerIdentifier alpha = added.get("jmdns:127.0.0.1:18080");
        assertEquals("127.0.0.1", alpha.getHost());
        assertEquals(18080, alpha.getPort());
        assertEquals("node", alpha.getType());
        assertEquals("alpha", alpha.getName());
        assertEquals("alpha-id", alpha.getConfiguration().get("instanceId"));
        assertEquals("north", alpha.getConfiguration().get("zone"));
        assertEquals("true", alpha.getConfiguration().get("pairable"));
        assertEquals("false", alpha.getConfiguration().get("paired"));
        ServerIdentifier beta = added.get("jmdns:127.0.0.1:18081");
        // With no name announced, the discoverer is expected to report a name built from the type,
        // host and port.
        assertEquals("Mule-node@127.0.0.1:18081", beta.getName());
        assertEquals("north", beta.getConfiguration().get("zone"));
    }

    @Test
    public void discoveryGoesOnAfterAFailedCycle() throws Exception {
        // The first createServerIdentifier call throws. The test passes only if a later discovery
        // cycle still reports alpha, within the 30-second limit in waitFor.
        discoverer = configure(new JmDNSDiscoveryEngine<ServerIdentifier>(null, DISCOVERY_DELAY, VALIDITY_THRESHOLD) {
            private boolean failed;

            @Override
            protected ServerIdentifier createServerIdentifier(ServiceInfo serviceInfo) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("listing failed once");
                }
                return super.createServerIdentifier(serviceInfo);
            }
        }, false, true);
        startBoth(null, server("alpha-id", "alpha", 18070));
    }

    @Test
    public void unannouncedServerIsReportedRemovedAndTheOtherStays() throws Exception {
        ServerIdentifier alpha = server("alpha-id", "alpha", 18090);
        startBoth(null, alpha, server("beta-id", "beta", 18091));

        // Unannouncing a server that was never announced must not throw and must cause no removal
        // event.
        announcer.unannounce(server("never-announced", "ghost", 18099));
        announcer.unannounce(server("alpha-id", "alpha", 18090));
        waitFor(removed, 1);
        // Waits past the validity threshold so that a wrong removal of beta has time to show up
        // before the set is checked.
        Thread.sleep(2 * VALIDITY_THRESHOLD);
        assertEquals(Collections.singleton("jmdns:127.0.0.1:18090"), removed.keySet());
    }

    @Test(expected = IllegalStateException.class)
    public void bothModesAtOnceAreRefused() throws Exception {
        // A single engine with announcement and discovery both enabled must be rejected at
        // initialize, not at construction.
        announcer = engine(null, true, true);
        announcer.initialize();
    }

    @Test
    public void testModeOpensNoJmDNS() throws Exception {
        System.setProperty("test.mode", "true");
        announcer = engine(null, true, false);
        announcer.initialize();
        assertTrue(announcer.getZeroconfsAnouncement().isEmpty());
    }
}
