package com.draratro.bdjstack.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Checks the signature of one jar, named by its file URL: whether an entry is covered by the
 * signature with a matching digest, and whether the signature uses SHA-1.
 */
public class BDJarVerifier {

    private String path;
    private JarFile jar;

    public BDJarVerifier(URL url) {
        this.path = url.getPath();
    }

    private JarFile getJar() throws IOException {
        if (jar == null) {
            jar = new JarFile(path, true);
        }
        return jar;
    }

    /**
     * True when the entry is signed and its digest matches: the entry is read to its end, which
     * makes the jar check its digest, and then it has code signers. A missing entry, a digest
     * mismatch or an unreadable jar gives false.
     */
    public synchronized boolean isVerifiedEntry(String name) {
        try {
            JarEntry entry = getJar().getJarEntry(name);
            if (entry == null) {
                return false;
            }
            InputStream in = getJar().getInputStream(entry);
            try {
                byte[] buf = new byte[1024];
                while (in.read(buf) != -1) {
                }
            } finally {
                in.close();
            }
            return entry.getCodeSigners() != null;
        } catch (IOException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * True when the jar is signed with SHA-1: a signature file (META-INF/*.SF) carries SHA-1
     * digests ("SHA1-Digest-Manifest" or, as jarsigner writes it, "SHA-1-Digest-Manifest").
     */
    public synchronized boolean checkSigAlg() {
        try {
            Enumeration en = getJar().entries();
            while (en.hasMoreElements()) {
                JarEntry e = (JarEntry)en.nextElement();
                String name = e.getName().toUpperCase();
                if (!name.startsWith("META-INF/") || !name.endsWith(".SF")
                        || name.indexOf('/', 9) != -1) {
                    continue;
                }
                InputStream in = getJar().getInputStream(e);
                Manifest sf;
                try {
                    sf = new Manifest(in);
                } finally {
                    in.close();
                }
                Iterator keys = sf.getMainAttributes().keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next().toString().toUpperCase();
                    if (key.startsWith("SHA1-DIGEST") || key.startsWith("SHA-1-DIGEST")) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
        }
        return false;
    }
}
