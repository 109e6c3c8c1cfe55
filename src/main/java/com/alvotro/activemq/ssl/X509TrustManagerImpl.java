/*
 * Wraps the platform X509 trust manager built from a truststore resource and rebuilds it when the
 * file's modification time changes. The constructor does the first load. Both check methods
 * delegate under a read lock. When a chain is rejected, they release that lock, try a reload, and
 * check once more only if the store was rebuilt. reloadTrustKeystore swaps the delegate under the
 * write lock, so a check holding the read lock never sees the delegate change midway.
 */
package com.alvotro.activemq.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.activemq.spring.Utils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

public class X509TrustManagerImpl implements X509TrustManager {

	protected static final Logger logger = Logger.getLogger(X509TrustManagerImpl.class); 
	
	private final String trustStore; 
	private final String trustStoreType; 
	private final String trustStoreAlgorithm; 
	private final String trustStorePassword; 
	/**
	 * Starts at 0, so the first reload goes ahead for any file whose reported modification time is
	 * not 0.
	 */
	private long trustStoreLastModified;
	
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private X509TrustManager trustManager; 

	public X509TrustManagerImpl(String trustStore, String trustStoreType, String trustStoreAlgorithm, String trustStorePassword) throws Exception {
		this.trustStore = trustStore; 
		this.trustStoreType = trustStoreType;
		this.trustStoreAlgorithm = trustStoreAlgorithm;
		this.trustStorePassword = trustStorePassword; 
		reloadTrustKeystore();
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			rwLock.readLock().lock();
			trustManager.checkClientTrusted(chain,authType);
		} catch (CertificateException e) {
			// retry once if the truststore file has changed since the last load
			rwLock.readLock().unlock();
			// The read lock was released first because a ReentrantReadWriteLock cannot upgrade a
			// read lock to a write lock; holding it would leave reloadTrustKeystore blocked on
			// writeLock.
			boolean reloaded = false;
			try {
				// A failed reload is logged and counts as no reload, so the caller gets the
				// original CertificateException.
				reloaded = reloadTrustKeystore();
			} catch (Exception ex) {
				logger.error("Failed to reload keystore "+trustStore, ex);
			}
			if (reloaded) {
				rwLock.readLock().lock();
				// A second rejection propagates with no further retry; finally still releases the
				// re-acquired lock.
				trustManager.checkClientTrusted(chain,authType);
			} else {
				// re-acquire so the unlock in finally stays balanced
				rwLock.readLock().lock();
				throw e;
			}
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			rwLock.readLock().lock();
			trustManager.checkServerTrusted(chain,authType);
		} catch (CertificateException e) {
			// retry once if the truststore file has changed since the last load
			rwLock.readLock().unlock();
			boolean reloaded = false;
			try {
				// Same reload-and-retry-once path as checkClientTrusted, applied to server chains.
				reloaded = reloadTrustKeystore();
			} catch (Exception ex) {
				logger.error("Failed to reload keystore "+trustStore, ex);
			}
			if (reloaded) {
				rwLock.readLock().lock();
				trustManager.checkServerTrusted(chain,authType);
			} else {
				// re-acquire so the unlock in finally stays balanced
				rwLock.readLock().lock();
				throw e;
			}
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Reads the current delegate without taking the lock.
		return trustManager.getAcceptedIssuers();
	}

	private boolean reloadTrustKeystore() throws Exception {
		Resource resource = Utils.resourceFromString(trustStore);
		// An unchanged file means a retry would give the same answer. For example, a rejected
		// certificate with an untouched truststore returns false here and the original exception
		// is thrown.
		if (resource.lastModified() == trustStoreLastModified) {
			return false; 
		}
		// The timestamp is recorded before loading, so if load throws, later calls see the same
		// time and skip reloading until the file changes again.
		trustStoreLastModified = resource.lastModified();
		KeyStore ks = KeyStore.getInstance(trustStoreType);
		InputStream is = resource.getInputStream();
		// The file is read outside the write lock, so concurrent checks are not blocked during
		// I/O.
		try {
			ks.load(is, trustStorePassword==null?null:trustStorePassword.toCharArray());
		} finally {
			is.close();
		}
		try {
			rwLock.writeLock().lock();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustStoreAlgorithm);
			tmf.init(ks);
			// Uses the first X509TrustManager the factory returns. If there is none, the lock is
			// released, the previous delegate stays in place, and an exception follows.
			for (TrustManager tm: tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager)tm; 
					return true;
				}
			}
		} finally {
			rwLock.writeLock().unlock();
		}
		throw new NoSuchAlgorithmException("No X509TrustManager in TrustManagerFactory");
	}
}
