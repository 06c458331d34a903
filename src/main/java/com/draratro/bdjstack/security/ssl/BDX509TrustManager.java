package com.draratro.bdjstack.security.ssl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides whether to trust a server's certificate chain, using the application key store that the
 * socket factory builds. When the verified flag is set and the key store is empty, both
 * construction and checks use the platform's default trust. Otherwise a checkTrusted method found
 * by reflection at class load validates the chain against the key store; without that method, the
 * standard trust manager built over the key store does. Client checks and accepted issuers always
 * go to the standard trust manager.
 */
public class BDX509TrustManager implements X509TrustManager {

	private KeyStore keyStore;
	private X509TrustManager defaultTrustManager;
	private boolean verified;
	private static Method noDateCheckMethod;

	static {
		try {
			noDateCheckMethod = Class.forName("com.ibm.oti.bdj.security.SSLUtil").getMethod("checkTrusted",
					new Class[] { X509Certificate[].class, KeyStore.class }
			);
		} catch (Exception e) {
			noDateCheckMethod = null;
		}
	}

	public BDX509TrustManager(KeyStore keyStore, boolean verified) {
		this.keyStore = keyStore;
		this.verified = verified;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			if (tmf != null) {
				tmf.init(verified && keyStore.size() == 0 ? null : keyStore);
				defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
			}
		} catch (Exception e) {
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		// Null or empty inputs are rejected with an unchecked exception before any trust check.
		if (chain == null || chain.length == 0 || authType == null || authType.length() == 0) {
			throw new IllegalArgumentException("invalid parameter: " + chain + ", " + authType);
		}

		try {
			if (keyStore.size() == 0 && verified) {
				defaultTrustManager.checkServerTrusted(chain, authType);
				return;
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new CertificateException(e.getMessage());
		}

		try {
			if (noDateCheckMethod != null) {
				noDateCheckMethod.invoke(null, new Object[] { chain, keyStore });
			} else {
				defaultTrustManager.checkServerTrusted(chain, authType);
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// The reflected method's own exception is rethrown unwrapped, so callers see it as a
			// CertificateException.
			throw (java.security.cert.CertificateException)e.getTargetException();
		} catch (IllegalAccessException e) {
			// If the reflected method cannot be invoked, the standard trust manager does the check
			// instead.
			defaultTrustManager.checkServerTrusted(chain, authType);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
