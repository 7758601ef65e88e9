/*
 * Announces the servers named on the command line, lists what a second, discovering engine
 * reports, then unannounces the first server and waits for its removal. Two latches track
 * progress: one counts down per added event, the other on the first removal. Announcing and
 * discovery use separate engines, each with one mode enabled.
 */
package com.garletia.discovery.jmdns;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.garletia.discovery.DiscoveryEngine.DiscoveryEvent;
import com.garletia.discovery.DiscoveryEngine.DiscoveryListener;
import com.garletia.discovery.ServerIdentifier;

/**
 * Example: announces the servers given as NAME:PORT arguments from one engine and prints what a
 * discovering engine reports, then unannounces the first server and waits for its removal.
 */
public class JmDNSDiscoveryExample {

    private static final String SERVICE_TYPE = "_garletia-example._tcp.local.";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: JmDNSDiscoveryExample NAME:PORT [NAME:PORT ...]");
            System.exit(2);
        }
        // Counts one per argument, so duplicate names, which share an id, would leave it short and
        // end in a timeout.
        final CountDownLatch added = new CountDownLatch(args.length);
        final CountDownLatch removed = new CountDownLatch(1);

        JmDNSDiscoveryEngine<ServerIdentifier> announcer = new JmDNSDiscoveryEngine<ServerIdentifier>(null, 500, 2000);
        announcer.setServiceType(SERVICE_TYPE);
        announcer.setEnableAnouncement(true);
        JmDNSDiscoveryEngine<ServerIdentifier> discoverer = new JmDNSDiscoveryEngine<ServerIdentifier>(null, 500, 2000);
        discoverer.setServiceType(SERVICE_TYPE);
        discoverer.setEnableDiscovery(true);
        discoverer.addDiscoveryListener(new DiscoveryListener() {
            public void serverAdded(DiscoveryEvent event) {
                ServerIdentifier server = event.getServerIdentifier();
                System.out.println("added   " + server.getId() + " name=" + server.getName() + " at "
                        + server.getHost() + ":" + server.getPort() + " " + server.getConfiguration());
                added.countDown();
            }

            public void serverRemoved(DiscoveryEvent event) {
                System.out.println("removed " + event.getServerIdentifier().getId());
                removed.countDown();
            }
        });

        // Stays false unless every server is added and the removal arrives within the 30-second
        // waits.
        boolean done = false;
        try {
            announcer.initialize();
            discoverer.initialize();
            ServerIdentifier first = null;
            for (String arg : args) {
                // "alpha:8080" gives id and name "alpha" and port 8080; an argument without a
                // colon throws at the port lookup.
                String[] nameAndPort = arg.split(":");
                ServerIdentifier server = new ServerIdentifier();
                server.setId(nameAndPort[0]);
                server.setName(nameAndPort[0]);
                server.setPort(Integer.parseInt(nameAndPort[1]));
                announcer.announce(server);
                // Keeps the first server announced; later ones leave it unchanged.
                first = first == null ? server : first;
            }
            // Unannounces only after all servers have been reported; otherwise the example skips
            // straight to cleanup with done false.
            if (added.await(30, TimeUnit.SECONDS)) {
                announcer.unannounce(first);
                done = removed.await(30, TimeUnit.SECONDS);
            }
        } finally {
            announcer.destroy();
            discoverer.destroy();
        }
        System.out.println(done ? "done" : "timed out");
        // Exits with 0 on success and 1 on timeout; a missing argument exits earlier with 2.
        System.exit(done ? 0 : 1);
    }
}
