package com.draratro.bdjstack.security.cert;

import com.draratro.bdjstack.org.bluray.ti.DiscManagerImpl;
import com.draratro.gemstack.core.CoreAppId;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;

/**
 * The disc's root key store (the disc root certificate CERTIFICATE/app.discroot.crt under
 * bluray.vfs.root) and the storage roots the stack was started with.
 */
public class RootCertManager {
    private static final int MOUNT_PREFIX_LENGTH = "/OS".length();
    /**
     * "<grantee app id>:<file name>" to the Base64 digest of the grantor's root certificate, one
     * entry per file a credential grants.
     */
    private static Hashtable credentials = new Hashtable();

    /**
     * The persistent storage root on the host: dvb.persistent.root without its mount prefix, so
     * "/OS/tmp/ps" gives "/tmp/ps".
     */
    public static String getOriginalPersistentRoot() {
        return hostPath("dvb.persistent.root", "/OS/persistent");
    }

    /**
     * The binding unit root on the host: bluray.bindingunit.root without its mount prefix.
     */
    public static String getOriginalBindingunitRoot() {
        return hostPath("bluray.bindingunit.root", "/OS/bindingunit");
    }

    private static String hostPath(String key, String def) {
        return stackPath(key, def).substring(MOUNT_PREFIX_LENGTH);
    }

    /**
     * True when a certificate of the chain is the disc root certificate or is signed by it.
     * False for a null or empty chain, or when the disc has no root certificate.
     */
    public static boolean inKeyStore(Certificate[] certs) {
        if (certs == null || certs.length == 0) {
            return false;
        }
        Certificate root = getDiscRootCertificate();
        if (root == null) {
            return false;
        }
        for (int i = 0; i < certs.length; i++) {
            if (root.equals(certs[i])) {
                return true;
            }
            try {
                certs[i].verify(root.getPublicKey());
                return true;
            } catch (Exception e) {
                // not issued by the disc root
            }
        }
        return false;
    }

    private static Certificate getDiscRootCertificate() {
        return (Certificate)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String path = System.getProperty("bluray.vfs.root", "") + "CERTIFICATE/app.discroot.crt";
                try {
                    InputStream in = new FileInputStream(path);
                    try {
                        return CertificateFactory.getInstance("X.509").generateCertificate(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        });
    }

    /**
     * The organization id of the disc (4 bytes at offset 40 of CERTIFICATE/id.bdmv) in lowercase
     * hex without leading zeros; null when the disc has no readable id.bdmv.
     */
    public static String getDiscOID() {
        byte[] b = DiscManagerImpl.readIdFile();
        if (b == null) {
            return null;
        }
        return Integer.toHexString(((b[40] & 0xff) << 24) | ((b[41] & 0xff) << 16)
                                   | ((b[42] & 0xff) << 8) | (b[43] & 0xff));
    }

    /**
     * Records that a credential grants the application the file (a path relative to the storage
     * root, "<oid hex>/..."), signed under the grantor root certificate of this digest.
     */
    public static void setCredentialCert(CoreAppId id, String filename, String digest) {
        credentials.put(id + ":" + trimSlash(filename), digest);
    }

    /**
     * The digest recorded for the application and the file (relative to the storage root, with or
     * without a leading "/"); null when no credential grants it.
     */
    public static String getGrantorDigest(CoreAppId id, String path) {
        return (String)credentials.get(id + ":" + trimSlash(path));
    }

    private static String trimSlash(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * The grantor's folder under the persistent storage root, as a stack path with its mount
     * prefix: dvb.persistent.root + "/" + the digest in a form safe for a path.
     */
    public static String createNewPath(String digest) {
        return stackPath("dvb.persistent.root", "/OS/persistent") + "/" + pathName(digest);
    }

    /**
     * The grantor's folder under the binding unit root, as a stack path with its mount prefix.
     */
    public static String createNewBuPath(String digest) {
        return stackPath("bluray.bindingunit.root", "/OS/bindingunit") + "/" + pathName(digest);
    }

    /**
     * Base64 in its URL and file name safe alphabet ('-' and '_' for '+' and '/'), without
     * padding.
     */
    private static String pathName(String digest) {
        String name = digest.replace('+', '-').replace('/', '_');
        int end = name.indexOf('=');
        return end == -1 ? name : name.substring(0, end);
    }

    private static String stackPath(final String key, final String def) {
        return (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(key, def);
            }
        });
    }
}
