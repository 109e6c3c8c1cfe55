/*
 * Tests the SSL setup of brokers built from the example config, with its keystores copied into a
 * temporary folder for each test. Each test starts one or more brokers from edited copies of the
 * config and opens client connections with chosen key and trust stores. Every broker started goes
 * into a list, so it is stopped after the test. The list's size also numbers the config files and
 * broker names. Truststores are replaced in place with a later modification time, and the running
 * brokers are then expected to accept new certificates or, for a broken file, keep their earlier
 * trust.
 */
package com.alvotro.activemq.ssl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.broker.BrokerFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.network.NetworkConnector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Brokers started from example/activemq.xml, with its keystores copied to a temporary folder. */
class SslContextTest {

    @TempDir
    Path dir;
    /**
     * Filled by start in creation order; its size before each add gives the next broker's name and
     * config file, e.g. broker1 and 1.xml for the second.
     */
    private final List<BrokerService> brokers = new ArrayList<>();

    @BeforeEach
    void copyKeystores() throws Exception {
        for (String name : new String[] {"broker.ks", "broker.ts", "client.p12"}) {
            Files.copy(Path.of("example", name), dir.resolve(name));
        }
        // renewed.p12 is rejected by the example truststore until updated.ts replaces it, as the
        // tests below rely on.
        Files.copy(Path.of("src/test/resources/renewed.p12"), dir.resolve("renewed.p12"));
    }

    @AfterEach
    void stopBrokers() throws Exception {
        for (BrokerService broker : brokers) {
            broker.stop();
        }
    }

    @Test
    void connectorPresentsTheConfiguredKey() throws Exception {
        // The first broker presents broker.ks, so the client trusts that store; the second
        // presents client.p12, so the client trusts client.p12 instead.
        connect(start(), "client.p12", "broker.ks");
        // without keyStoreKeyPassword the store password opens the key
        connect(start(".*keyStoreKeyPassword.*\n", "", "broker.ks", "client.p12"), "client.p12", "client.p12");
    }

    @Test
    void changedTruststoreIsReadWithoutRestart() throws Exception {
        BrokerService broker = start();
        connect(broker, "client.p12", "broker.ks");
        // The old trust rejects renewed.p12, so the handshake fails and connect throws.
        assertThrows(JMSException.class, () -> connect(broker, "renewed.p12", "broker.ks"));
        // The same broker, not restarted, then accepts renewed.p12.
        rewrite("broker.ts", Files.readAllBytes(Path.of("src/test/resources/updated.ts")));
        connect(broker, "renewed.p12", "broker.ks");
    }

    @Test
    void unreadableTruststoreKeepsTheOldTrust() throws Exception {
        StringBuffer logged = new StringBuffer();
        // Collects every message X509TrustManagerImpl logs; StringBuffer synchronizes appends,
        // which come from whichever thread reloads the store.
        Appender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.append(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(X509TrustManagerImpl.class)).addAppender(appender);
        BrokerService broker = start();
        rewrite("broker.ts", "no keystore".getBytes());
        // The garbled file is not taken up, so renewed.p12 is still refused, while client.p12
        // below is still accepted.
        assertThrows(JMSException.class, () -> connect(broker, "renewed.p12", "broker.ks"));
        assertTrue(logged.toString().contains("Failed to reload keystore"));
        connect(broker, "client.p12", "broker.ks");
    }

    @Test
    void outgoingConnectionChecksTheServerCertificate() throws Exception {
        // Strips needClientAuth=true from the first broker's connector, since the second broker
        // has no keystore to present a certificate from.
        int port = port(start("\\?needClientAuth=true", ""));
        // a second broker, with a truststore and no keystore, bridged to the first
        NetworkConnector connector = start(".*keyStore.*\n", "", "<transportConnectors>[\\s\\S]*</transportConnectors>", "<networkConnectors><networkConnector uri=\"static:(ssl://localhost:"
                + port + ")?initialReconnectDelay=500&amp;useExponentialBackOff=false\"/></networkConnectors>").getNetworkConnectors().get(0);
        // The second broker dials the first every 500 ms; two seconds give several failed
        // handshakes before checking that none bridged.
        Thread.sleep(2000);
        assertFalse(bridged(connector));
        rewrite("broker.ts", Files.readAllBytes(Path.of("src/test/resources/updated.ts")));
        // Polls up to 300 times at 100 ms, about 30 seconds, stopping as soon as a bridge is up.
        for (int i = 0; i < 300 && !bridged(connector); i++) {
            Thread.sleep(100);
        }
        assertTrue(bridged(connector));
    }

    /** Starts a broker from the example config, changed by the given pairs of pattern and replacement. */
    private BrokerService start(String... edits) throws Exception {
        // Points store paths at the temporary folder, sets port 0 so the system picks a free port,
        // and gives each broker a distinct name.
        String xml = Files.readString(Path.of("example/activemq.xml")).replace("example/", dir + "/").replace(":61617", ":0")
                .replace("brokerName=\"localhost\"", "brokerName=\"broker" + brokers.size() + "\"");
        // Edits are regex pairs for replaceAll; an odd count makes edits[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < edits.length; i += 2) {
            xml = xml.replaceAll(edits[i], edits[i + 1]);
        }
        Path config = Files.writeString(dir.resolve(brokers.size() + ".xml"), xml);
        BrokerService broker = BrokerFactory.createBroker("xbean:file:" + config);
        // Added before start so that a broker whose start fails is still stopped after the test.
        brokers.add(broker);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    /** Whether a bridge has got the other broker's info, which takes a completed handshake. */
    private static boolean bridged(NetworkConnector connector) {
        return connector.activeBridges().stream().anyMatch(bridge -> bridge.getRemoteBrokerName() != null);
    }

    private static int port(BrokerService broker) throws Exception {
        // Port 0 is only resolved once bound, so the actual port is read from the first transport
        // connector's socket.
        return broker.getTransportConnectors().get(0).getServer().getSocketAddress().getPort();
    }

    private void connect(BrokerService broker, String keyStore, String trustStore) throws Exception {
        // Host name checking is off, so the certificate is not matched against localhost.
        ActiveMQSslConnectionFactory factory = new ActiveMQSslConnectionFactory("ssl://localhost:" + port(broker) + "?socket.verifyHostName=false");
        factory.setKeyStore(dir.resolve(keyStore).toString());
        factory.setKeyStorePassword("password");
        factory.setTrustStore(dir.resolve(trustStore).toString());
        factory.setTrustStorePassword("password");
        Connection connection = factory.createConnection();
        // Closing in finally frees the connection even when start throws, and the exception still
        // reaches callers using assertThrows.
        try {
            connection.start();
        } finally {
            connection.close();
        }
    }

    /** Overwrites a file with a modification time later than the one it had. */
    private void rewrite(String name, byte[] bytes) throws Exception {
        Path file = dir.resolve(name);
        FileTime modified = Files.getLastModifiedTime(file);
        Files.write(file, bytes);
        // Sets the time one second past the old one, e.g. 5000 ms becomes 6000 ms, so the change
        // shows even if the write left the time unchanged.
        Files.setLastModifiedTime(file, FileTime.fromMillis(modified.toMillis() + 1000));
    }
}
