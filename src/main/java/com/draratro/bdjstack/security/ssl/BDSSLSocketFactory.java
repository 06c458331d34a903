/*
 * Provides SSL sockets whose trust rests on certificates that the running application places
 * beside it. Each application context gets its own factory, built once and kept in a shared table
 * until cleanup removes it; all socket and cipher suite calls delegate to that factory. Building a
 * factory reads files in the working directory named dvb.tls.<organization id>.<application id>.
 * into a key store, and the trust manager is told whether that lookup succeeded.
 */
package com.draratro.bdjstack.security.ssl;

import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppId;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * BDSSLSocketFactory object for the network connection with SSL security
 */

public class BDSSLSocketFactory extends SSLSocketFactory {

	private static final String CERTIFICATE_FILE_NAME = "dvb.tls";
	private static final char SEPERATOR = '.';

	/**
	 * Maps each CoreAppContext to its factory; reads and writes happen under the class lock.
	 */
	private static Hashtable socketFactoryMap = new Hashtable();

	/**
	 * Constructor
	 */
    public BDSSLSocketFactory() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		// Builds and caches the factory for the calling context now, so a setup failure surfaces
		// here as a ProviderException.
		getSSLSocketFactory();
	}

	private static SSLSocketFactory createDefault() {
		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty in-memory key store.
			keyStore.load(null, null);

			// null means the certificate factory was missing, or files matched but none parsed. An
			// empty array means no file matched.
			// Read with the stack's permissions: an app's file permissions never cover ".".
			X509Certificate[] initialCertificates = (X509Certificate[])AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return getX509Certificates();
				}
			});
			// Entries are named tlscert0, tlscert1 and so on, in the order the files were listed.
			if (initialCertificates != null) {
				for (int i=0; i<initialCertificates.length ; i++) {
					keyStore.setCertificateEntry("tlscert" + i, initialCertificates[i]);
				}
			}

			// verified is true when the lookup found no matching file or parsed at least one. With
			// no match the trust manager falls back to default trust; when files matched but all
			// failed, it gets an empty key store.
			BDX509TrustManager trustManager = new BDX509TrustManager(keyStore, initialCertificates != null);
			SSLContext sslContext = SSLContext.getInstance("TLSv1");
			sslContext.init(null, new TrustManager[] { trustManager }, null);
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			// Any setup failure becomes an unchecked ProviderException that carries only the
			// original message.
			throw new ProviderException(e.getMessage());
		}
	}

	private static X509Certificate[] getX509Certificates() {
		final CoreAppId coreAppId = CoreAppContext.getContext().getCoreAppId();
		// Prefix example: OID 0x7fff0001 and AID 0x4001 give dvb.tls.7fff0001.4001., which is
		// matched against names in the working directory.
		final StringBuffer sb = new StringBuffer(CERTIFICATE_FILE_NAME);
		sb.append(SEPERATOR).append(Integer.toHexString(coreAppId.getOID()))
		  .append(SEPERATOR).append(Integer.toHexString(coreAppId.getAID()))
		  .append(SEPERATOR);


		final String startString = sb.toString();

		CertificateFactory certFactory = null;
		try {
			certFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		}

		ArrayList list = new ArrayList();
		boolean entry_exist = false;
		String[] dirlist = new File(".").list();

		for (int i = 0;i < dirlist.length; i++ ) {
			if (dirlist[i].startsWith(startString)) { //might require to check the cert filename pattern
				entry_exist = true;
				// A matching file is used only if the context's IXC class loader also finds it as
				// a resource; otherwise it is skipped but still counts as a match.
				URL url = ((ClassLoader)CoreAppContext.getContext().getIxcClassLoader()).getResource(dirlist[i]);
				if (url == null) {
					continue;
				}
				try {
					BufferedInputStream bin = new BufferedInputStream(new FileInputStream(dirlist[i]));
					// A leading zero byte makes the reader skip it and the four bytes after it
					// before parsing. Any other first byte is pushed back, which mark(1) allows
					// because only one byte was read.
					if (bin.markSupported()) {
						bin.mark(1);
						byte b = (byte)bin.read();
						if (b != 0) {
							bin.reset();
						} else {
							for (int k = 0;k < 4; k++)
								bin.read();
						}
					}
					// A file that fails to read or parse is logged and skipped, so one bad file
					// does not stop the others.
					list.add(certFactory.generateCertificate(bin));
				}	catch (IOException ex) {
					ex.printStackTrace();
				} catch (CertificateException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (!entry_exist) {
			return new X509Certificate[0];
		}

		Object[] entries = list.toArray();
		if (entries == null || entries.length == 0) return null;
		X509Certificate[] certs = new X509Certificate[entries.length];
		System.arraycopy(entries, 0, certs, 0, entries.length);
		return certs;
	}

	public String[] getSupportedCipherSuites() {
		return getSSLSocketFactory().getSupportedCipherSuites();
	}

	public String[] getDefaultCipherSuites() {
		return getSSLSocketFactory().getDefaultCipherSuites();
	}

	/**
	 * Each createSocket variant delegates to the context's factory, logs any exception, and
	 * rethrows the same exception.
	 */
	public Socket createSocket() throws IOException {
		try {
			return getSSLSocketFactory().createSocket();
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		try {
			return getSSLSocketFactory().createSocket(s, host, port, autoClose);
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		try {
			return getSSLSocketFactory().createSocket(host, port);
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		try {
			return getSSLSocketFactory().createSocket(address, port, localAddress, localPort);
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public Socket createSocket(String host, int port) throws IOException,	UnknownHostException {
		try {
			return getSSLSocketFactory().createSocket(host, port);
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		try {
			return getSSLSocketFactory().createSocket(host, port, localHost, localPort);
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Synchronized on the class, which is the same lock cleanup takes. Without a context a fresh
	 * factory is built on every call and never cached.
	 */
	private static synchronized SSLSocketFactory getSSLSocketFactory() {
		final CoreAppContext ctx = CoreAppContext.getContext();
		if (ctx == null)
			return createDefault();

		SSLSocketFactory factory = (SSLSocketFactory)socketFactoryMap.get(ctx);
		if (factory != null) {
			return factory;
    }

		factory = createDefault();
		socketFactoryMap.put(ctx, factory);

    return factory;
	}

	public static void cleanup(final CoreAppContext ctx) {
		if (ctx != null) {
			// Removal runs on a new thread, so the caller returns without waiting for the class
			// lock.
			new Thread(new Runnable() {
				public void run() {
					// use BDSSLSocketFactory.class to keep the same lock
					synchronized (BDSSLSocketFactory.class) {
						socketFactoryMap.remove(ctx);
					}
				}
			}).start();
		}
	}
}
