package com.draratro.bdjstack.security.cert;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * The disc's root key store (the disc root certificate CERTIFICATE/app.discroot.crt under
 * bluray.vfs.root) and the storage roots the stack was started with.
 */
public class RootCertManager {
    private static final int MOUNT_PREFIX_LENGTH = "/OS".length();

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

    private static String hostPath(final String key, final String def) {
        String root = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(key, def);
            }
        });
        return root.substring(MOUNT_PREFIX_LENGTH);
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
}
