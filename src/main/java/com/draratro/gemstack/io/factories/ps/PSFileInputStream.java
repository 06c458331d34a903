/*
 * Forwards every read, skip and close call to a FileInputStream opened on the given name with its
 * first three characters removed. No permission checks happen here, and the class only does the
 * disk access.
 */
package com.draratro.gemstack.io.factories.ps;

import com.oracle.orbis.io.BDJFileInputStreamProxy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PSFileInputStream extends BDJFileInputStreamProxy {

    private String path;
    private FileInputStream fs;

    public PSFileInputStream(String name) throws FileNotFoundException {
        this.path = name;
        // Example: "/OS/persistent/f" opens "/persistent/f". A name shorter than three characters
        // throws StringIndexOutOfBoundsException.
        this.fs = new FileInputStream(name.substring(3));
    }

    public int available() throws IOException {
        return fs.available();
    }

    public void close() throws IOException {
        fs.close();
    }

    public void finalize() throws IOException {
        super.finalize();
        fs.close();
    }

    public FileDescriptor getFD() throws IOException {
        return fs.getFD();
    }

    public int read() throws IOException {
        return fs.read();
    }

    public int read(byte[] b) throws IOException {
        return fs.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return fs.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return fs.skip(n);
    }
}
