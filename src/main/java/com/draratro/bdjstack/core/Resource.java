package com.draratro.bdjstack.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

/**
 * A class or resource found by URLClassPath: its name, where it comes from, its data and, for a
 * jar entry, its manifest, signers and signature checks.
 */
public abstract class Resource {

    abstract String getName();

    abstract URL getURL();

    /**
     * The URL of the jar or directory the resource comes from.
     */
    abstract URL getCodeSourceURL();

    abstract InputStream getInputStream() throws IOException;

    abstract int getContentLength() throws IOException;

    /**
     * The manifest of the jar holding the resource; null when there is none.
     */
    Manifest getManifest() throws IOException {
        return null;
    }

    /**
     * The signers of the resource once it has been read; null when unsigned.
     */
    public Certificate[] getCertificates() {
        return null;
    }

    /**
     * True when the entry is covered by its jar's signature and its digest matches.
     */
    public boolean isBDJVerified() {
        return false;
    }

    /**
     * True when the jar holding the resource is signed with SHA-1.
     */
    public boolean isSHA1Signed() {
        return false;
    }
}
