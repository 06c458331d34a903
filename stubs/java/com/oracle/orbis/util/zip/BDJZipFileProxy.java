/*
 * Stand-in for the player VM's base of a redirected java.util.zip.ZipFile: the VM forwards the
 * zip file's calls to the subclass a descriptor factory returns. Made with a path, this
 * replacement opens that path with java.util.zip and forwards to it.
 */
package com.oracle.orbis.util.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BDJZipFileProxy {

    private ZipFile zip;

    public BDJZipFileProxy() {
    }

    public BDJZipFileProxy(String name, int mode) throws IOException {
        zip = new ZipFile(new File(name), mode);
    }

    public void close() throws IOException {
        if (zip != null) {
            zip.close();
        }
    }

    public Enumeration entries() {
        return zip.entries();
    }

    public ZipEntry getEntry(String name) {
        return zip.getEntry(name);
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
        return zip.getInputStream(entry);
    }

    public String getName() {
        return zip.getName();
    }

    public int size() {
        return zip.size();
    }

    protected void finalize() throws IOException {
    }
}
