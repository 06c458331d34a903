/*
 * Loads application (Xlet) classes and resources from a URL class path held in a URLClassPath, and
 * ties each loaded class to the application context set through setAppContext. loadClass filters
 * out a fixed set of security and, in one profile, SSL class names before normal parent-first
 * delegation; findClass and findResource then look up bytes through the class path under the
 * access control context captured at construction. defineClass1 checks package sealing and the
 * organization id in the signing certificates before defining the class with a CodeSource, and
 * getPermissions, reached while that class is defined, rejects code whose certificates are not in
 * the root store when the application needs verification. setAppContext must be called before any
 * class is defined, because getPermissions and checkOrganizationId read the context.
 */
package com.draratro.bdjstack.core;

import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.gemstack.core.CoreAppClassLoader;
import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreIxcClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

class XletClassLoader extends URLClassLoader
	implements CoreAppClassLoader, CoreIxcClassLoader	
{
	/**
	 * Lookup engine for all class and resource fetches; findClass, findResource, addClassPath,
	 * reloadJarFile and cleanup all go through it rather than the URLs kept by the superclass.
	 */
	private URLClassPath	ucp;
	private CoreAppContext appContext;
	/**
	 * Context of the code that built this loader; lookups run privileged against it, so a caller
	 * deep in application code does not widen or narrow what the loader may read.
	 */
	private AccessControlContext acc;
	
	/**
	 * Add a URL to the class path
	 */
	public void addClassPath(URL url)
	{
		ucp.addClassPath(url);
	}
	
	/**
	 * reload jar archives
	 */
	public void reloadJarFile()
	{
		ucp.reloadJarFile(this);
	}
		
	/**
	 * Set the CoreApp Context this CoreClassLoader is working for
	 */
	void setAppContext(CoreAppContext appCon) {
		this.appContext = appCon;
	}
	
	/**
	 * Get the CoreApp Context this CoreClassLoader is working for
	 */
	public CoreAppContext getAppContext() {
		return(this.appContext);
	}

	public XletClassLoader(URL[] urls, boolean disableCache)
	{
		// The superclass gets the same URLs, but lookups here go through ucp instead.
		super(urls);
	    SecurityManager sm = System.getSecurityManager();
	    if (sm != null) {
	        // Throws before ucp and acc are set, so a caller without the create-class-loader
	        // permission never gets a working loader.
	        sm.checkCreateClassLoader();
	    }
	    
	    this.ucp = new URLClassPath(urls, disableCache, this);
	    // Captured once here, so later lookups use the permissions of the creator rather than
	    // those of whichever thread triggers loading.
	    this.acc = AccessController.getContext();
	}

	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {

		//
		// Security classes are hidden from applications
		//
		if (name.startsWith("javax.security.auth")
				&& (name.equals("javax.security.auth.AuthPermission")
						|| name.equals("javax.security.auth.DestroyFailedException")
						|| name.equals("javax.security.auth.Destroyable")
						|| name.equals("javax.security.auth.Policy")
						|| name.equals("javax.security.auth.PrivateCredentialPermission")
						|| name.equals("javax.security.auth.RefreshFailedException")
						|| name.equals("javax.security.auth.Refreshable")
						|| name.equals("javax.security.auth.Subject")
						|| name.equals("javax.security.auth.SubjectDomainCombiner")
						|| name.equals("javax.security.auth.callback.Callback")
						|| name.equals("javax.security.auth.callback.CallbackHandler")
						|| name.equals("javax.security.auth.callback.ChoiceCallback")
						|| name.equals("javax.security.auth.callback.ConfirmationCallback")
						|| name.equals("javax.security.auth.callback.LanguageCallback")
						|| name.equals("javax.security.auth.callback.NameCallback")
						|| name.equals("javax.security.auth.callback.PasswordCallback")
						|| name.equals("javax.security.auth.callback.TextInputCallback")
						|| name.equals("javax.security.auth.callback.TextOutputCallback")
						|| name.equals("javax.security.auth.callback.UnsupportedCallbackException")
						|| name.equals("javax.security.auth.login.AccountExpiredException")
						|| name.equals("javax.security.auth.login.AppConfigurationEntry")
						|| name.equals("javax.security.auth.login.AppConfigurationEntry$LoginModuleControlFlag")
						|| name.equals("javax.security.auth.login.Configuration")
						|| name.equals("javax.security.auth.login.CredentialExpiredException")
						|| name.equals("javax.security.auth.login.FailedLoginException")
						|| name.equals("javax.security.auth.login.LoginContext")
						|| name.equals("javax.security.auth.login.LoginException")
						|| name.equals("javax.security.auth.spi.LoginModule"))) {
			throw new ClassNotFoundException();
		}

		// The SSL names are hidden only when SysProfile reports this configuration; otherwise they
		// load normally.
		if(SysProfile.usesJSSEforCDC10())
		{
			//
			// JSSE classes are hidden from applications in this configuration
			//
			if(name.startsWith("javax.net.ssl")
					&& (name.equals("javax.net.ssl.HostnameVerifier")
							|| name.equals("javax.net.ssl.KeyManager")
							|| name.equals("javax.net.ssl.ManagerFactoryParameters")
							|| name.equals("javax.net.ssl.TrustManager")
							|| name.equals("javax.net.ssl.X509KeyManager")
							|| name.equals("javax.net.ssl.X509TrustManager")
							|| name.equals("javax.net.ssl.HttpsURLConnection")
							|| name.equals("javax.net.ssl.KeyManagerFactory")
							|| name.equals("javax.net.ssl.KeyManagerFactorySpi")
							|| name.equals("javax.net.ssl.SSLContext")
							|| name.equals("javax.net.ssl.SSLContextSpi")
							|| name.equals("javax.net.ssl.SSLPermission")
							|| name.equals("javax.net.ssl.TrustManagerFactory")
							|| name.equals("javax.net.ssl.TrustManagerFactorySpi")))
			{
				throw new ClassNotFoundException();
			}
		}

		// Names that pass both filters follow normal delegation, which ends in findClass for
		// classes the parent cannot find.
		return(super.loadClass(name, resolve));
	}

	public Class findLoadedProxyClass(String name)
	{
		// Accepts slash-separated names, so "a/b/C" is looked up as "a.b.C".
		return(findLoadedClass(name.replace('/','.')));
	}
	
	public Class defineProxyClass(String name, byte[] classBytes)
	{
		String cname = name;
		// A leading slash is dropped first, so "/a/b/C" and "a/b/C" both become "a.b.C".
		if (cname.startsWith("/")) {
			cname = cname.substring(1).replace('/', '.');
		} else {
			cname = cname.replace('/', '.');
		}
	    SecurityManager sm = System.getSecurityManager();
	    if (sm != null) {
	        // A class in the default package gives an empty package name, as packageName returns
	        // "" when there is no dot.
	        sm.checkPackageDefinition(packageName(cname));
	    }

		return(defineClass(cname, classBytes, 0, classBytes.length));
	}
	
	/**
	 * Example: "a.b.C" gives "a.b"; "C" gives "".
	 */
	static String packageName(String name) {
        int index = name.lastIndexOf('.');
        return((index == -1)? "" : name.substring(0, index));
	}
	
	/**
	 * Returns the PermissionCollection object representing the permission 
	 * scope for this source of classes.
	 *
	 * @param	src	the source of classes. 
	 *
	 * @return	the permission scope object representing the permissions for the given source. 
	 */
	protected PermissionCollection getPermissions (CodeSource src) {

		// Reached from defineClass while defineClass1 builds the class; the certificates here are
		// those left in the CodeSource, which defineClass1 sets to null when the resource is not
		// verified.
		Certificate[] certificates = src.getCertificates();
		if (needsToVerify() && !RootCertManager.inKeyStore(certificates)) {
			System.err.println("cannot load unsigned class.");
			dumpCertificates(src.toString(), certificates);
			// This SecurityException is thrown inside defineClass, so defineClass1 catches it and
			// rethrows it as an IOException, which findClass turns into ClassNotFoundException.
			throw new java.lang.SecurityException("cannot load unsigned class.");
		}

		// The application's protection domain supplies the permission set; when it has none, null
		// is returned.
		ProtectionDomain pd = getAppContext().getProtectionDomain();
		if (pd != null) {
			return pd.getPermissions();
		} else {
			return null;
		}
	} 

	/*
	 * Finds the specified class
	 */
	protected Class findClass(final String name) throws ClassNotFoundException
	{
	    int i = name.lastIndexOf('.');
	    if (i != -1) {
	        SecurityManager sm = System.getSecurityManager();
	        if (sm != null) {
	            // The package check runs on the caller's permissions, before the privileged block,
	            // so it cannot be widened by acc.
	            sm.checkPackageDefinition(name.substring(0, i));
	        }
	    }
	    try {
	        return (Class)
	            AccessController.doPrivileged(new PrivilegedExceptionAction() {
	                public Object run() throws ClassNotFoundException {
	                    // Example: "a.b.C" becomes the resource path "a/b/C.class".
	                    String path = name.replace('.', '/').concat(".class");
	                    Resource res;
	                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                    // The class bytes are taken from bos after this lookup, not read from res
	                    // again.
	                    if ((res = ucp.getResource(path, false, bos)) != null ) {
	                        try {
	                            return defineClass1(name, res, bos.toByteArray());
	                        } catch (IOException e) {
	                            throw new ClassNotFoundException(name, e);
	                        }
	                    }
	                    throw new ClassNotFoundException(name);
	                }
	            }, acc);
	    } catch (PrivilegedActionException pae) {
	        // run only throws ClassNotFoundException, so the cast holds for every checked
	        // exception it can wrap.
	        throw (ClassNotFoundException) pae.getException();
	    }
	}
	
	private Class defineClass1(String name, final Resource res, byte[]bytes)
            throws IOException
	{
		int i = name.lastIndexOf('.');
            URL url = res.getCodeSourceURL();
            if (i != -1) {
                String pkgname = name.substring(0, i);
                // Check if package already loaded.
                Manifest man = res.getManifest();
                // The package must exist before the class is defined; the first class of a package
                // defines it, from the manifest if there is one.
                Package pkg = getPackage(pkgname);
                if (pkg != null) {
                    // Package found, so check package sealing.
                    boolean ok;
                    if (pkg.isSealed()) {
                        // Verify that code source URL is the same.
                        ok = pkg.isSealed(url);
                    } else {
                        // Make sure we are not attempting to seal the package
                        // at this code source URL.
                        ok = (man == null) || !isSealed(pkgname, man);
                    }
                    if (!ok)
                        throw new SecurityException("sealing violation");
                } else {
                    if (man != null) {
                        definePackage(pkgname, man, url);
                    } else {
                        definePackage(pkgname, null, null, null, null,
                                      null, null, null);
                    }
                }
            }
            // Now define the class
            try {
				Certificate[] certs = res.getCertificates();
				// Runs before certificates are dropped, so the organization id is checked against
				// every certificate the resource carries.
				checkOrganizationId(certs);
				if( certs != null && !res.isBDJVerified()) {
				    // Unverified certificates are dropped, so getPermissions then sees a null
				    // certificate array for this code source.
				    certs = null;
				}
				CodeSource cs = new CodeSource(url, certs);
                return defineClass(name, bytes, 0, bytes.length, cs);
            } catch(SecurityException e)
            {
                // Rewraps security failures from checkOrganizationId, the CodeSource and
                // getPermissions, so findClass reports them as ClassNotFoundException with the
                // message kept.
                throw new IOException(e.getMessage());
            }
        }
	
	private void checkOrganizationId(Certificate[] certs) throws SecurityException
	{
		// Classes without certificates skip the check entirely.
		if(certs == null) return;
		
		for(int i = 0; i < certs.length; i++)
		{
			// Every certificate must be an X509Certificate, or the cast throws ClassCastException.
			String dn = ((X509Certificate)certs[i]).getSubjectDN().getName();

			StringTokenizer st = new StringTokenizer(dn, ",");

			while(st.hasMoreTokens())
			{
				String token = st.nextToken();

				// Only organization components count; the leading-space form covers DN strings
				// written as "CN=x, O=y".
				if(!token.startsWith("O=") && !token.startsWith(" O="))
					continue;
				
				int dotIndex = token.lastIndexOf(".");
				if(dotIndex == -1)
					continue;
				
				// The text after the last dot is read as hexadecimal; for example " O=foo.1A"
				// gives 26, which must equal the OID of the application id; a non-hex suffix
				// throws NumberFormatException, which the catch in defineClass1 does not handle.
				int oid = (int)Long.parseLong(token.substring(dotIndex + 1), 16);
				
				// The first matching organization in any certificate accepts the whole chain.
				if(oid == appContext.getCoreAppId().getOID())
					return;
			}
		}
		throw new SecurityException("cannot load classes with invalid oid");
	}

    /**
     * check for sealing violation
     */
    private boolean isSealed(String name, Manifest man) {
        // Example: package "a.b" is looked up as the manifest entry "a/b/".
        String path = name.replace('.', '/').concat("/");
        
        Attributes attr = man.getAttributes(path);
        String sealed = null;
        if (attr != null) {
            sealed = attr.getValue(Attributes.Name.SEALED);
        }
        // A per-package Sealed attribute wins; only when it is missing does the main section
        // decide.
        if (sealed == null) {
            if ((attr = man.getMainAttributes()) != null) {
                sealed = attr.getValue(Attributes.Name.SEALED);
            }
        }
        // Any value other than "true", ignoring case, including a missing one, means not sealed.
        return "true".equalsIgnoreCase(sealed);
    }

    public URL findResource(final String name)
    {
        /*
         * The same restriction to finding classes applies to resources
         */
        Resource res = (Resource)
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // The boolean is false in findClass and true here, so resource lookups and
                    // class lookups take different paths through ucp.
                    return ucp.getResource(name, true);
                }
            }, acc);

        if (res == null) {
            return(null);
        } else {
			try {
				Certificate[] certs = res.getCertificates();
				// Same certificate rule as getPermissions, but a failure here returns null instead
				// of throwing, so callers see the resource as absent.
				if (needsToVerify() && !RootCertManager.inKeyStore(certs)) {
					System.err.println("cannot load unsigned resource.");
					dumpCertificates(name, certs);
					return(null);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				System.err.println("cannot load unsigned resource.");
				return(null);
			}
			// The URL is handed back only after ucp.checkURL accepts it.
			return((res != null) ? ucp.checkURL(res.getURL()) : null);
        }
    }

    /*
     * return true if we need to verify an application's resources and classes.
     */
    private boolean needsToVerify() {
		// With no context or no application id, verification is always required.
		if(getAppContext() == null)
			return true;
		
		if (getAppContext().getCoreAppId() == null) {
			return(true);
		} else {
			// Otherwise only applications whose id reports itself signed are verified.
			return(getAppContext().getCoreAppId().isSigned());
		}
    }

	private void dumpCertificates(String name, Certificate[] certs)
	{
		if (certs == null) {
			return;
		}
	}

	public String toString()
	{
		return("XletClassLoader@" + Integer.toHexString(hashCode()));
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	void cleanup() {
		if (this.ucp != null) {
			// Cleanup is keyed by this loader and skipped if ucp was never set.
			URLClassPath.cleanup(this);
		}
	}
}
