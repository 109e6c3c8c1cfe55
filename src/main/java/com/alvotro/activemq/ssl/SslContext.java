/*
 * Builds the key and trust managers for an ActiveMQ SSL context after Spring has set its
 * properties, with the trust side handled by a trust manager that can reload its store while
 * running. afterPropertiesSet adds the results to the inherited keyManagers and trustManagers
 * collections. It creates a SecureRandom only when none was supplied. Key managers come from a
 * keystore loaded through a resource string. Trust managers come from X509TrustManagerImpl, and
 * only when a truststore is configured.
 */
package com.alvotro.activemq.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

import org.apache.activemq.spring.SpringSslContext;
import org.apache.activemq.spring.Utils;
import org.apache.log4j.Logger;

/**
 * Modified {@link org.apache.activemq.spring.SpringSslContext}
 * class to make truststore reloadable without restart.
 */

public class SslContext extends SpringSslContext {

        protected static final Logger logger = Logger.getLogger(SslContext.class);

        public SslContext() {
            logger.info("Invoke SslContext constructor");
        }

        @PostConstruct
        public void afterPropertiesSet() throws Exception {
                logger.info("Invoke SslContext.afterPropertiesSet()");
                // Adds to whatever the inherited collections already hold rather than replacing
                // their contents.
                keyManagers.addAll(createKeyManagers());
                trustManagers.addAll(createTrustManagers());
                if (secureRandom == null) {
                        secureRandom = createSecureRandom();
                }
        }

        private SecureRandom createSecureRandom() throws NoSuchAlgorithmException {
                return SecureRandom.getInstance(getSecureRandomAlgorithm());
        }

        private Collection<KeyManager> createKeyManagers() throws Exception {
                KeyStore ks = createKeyManagerKeyStore();
                if (ks == null) {
                        // With no keystore configured the context gets an empty key manager list,
                        // so it presents no key material of its own.
                        return new ArrayList<KeyManager>(0);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(getKeyStoreAlgorithm());
                // Picks the key password if one is set, otherwise the store password, otherwise
                // null. For example, keyStorePassword "a" with no keyStoreKeyPassword unlocks the
                // keys with "a".
                kmf.init(ks, getKeyStoreKeyPassword() == null ? getKeyStorePassword() == null ? null : getKeyStorePassword().toCharArray() : getKeyStoreKeyPassword().toCharArray());
                return Arrays.asList(kmf.getKeyManagers());
        }

        private KeyStore createKeyManagerKeyStore() throws Exception {
                if (getKeyStore() == null) {
                        return null;
                }
                KeyStore ks = KeyStore.getInstance(getKeyStoreType());
                InputStream is = Utils.resourceFromString(getKeyStore()).getInputStream();
                try {
                        // Closing in finally releases the stream even when a wrong password or
                        // corrupt file makes load throw.
                        ks.load(is, getKeyStorePassword() == null ? null : getKeyStorePassword().toCharArray());
                } finally {
                        is.close();
                }
                return ks;
        }

        private Collection<TrustManager> createTrustManagers() throws Exception {
                        Collection<TrustManager> trustManagers = new ArrayList<TrustManager>(1);
                        if (getTrustStore() != null) {
                                // The constructor loads the truststore at once, so a missing or
                                // unreadable file fails here during startup rather than on the
                                // first handshake.
                                trustManagers.add(new X509TrustManagerImpl(getTrustStore(),getTrustStoreType(),getTrustStoreAlgorithm(),getTrustStorePassword()));
                        }
                        return trustManagers;
                }
}
