/*
 * Forwards every write and close call to a FileOutputStream opened on the given name with its
 * first three characters removed, either appending or truncating. No permission checks happen
 * here.
 */
package com.draratro.gemstack.io.factories.ps;

import com.oracle.orbis.io.BDJFileOutputStreamProxy;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PSFileOutputStream extends BDJFileOutputStreamProxy {

    private String path;
    private FileOutputStream fs;

    public PSFileOutputStream(String name, boolean append) throws FileNotFoundException {
        this.path = name;
        // Example: "/OS/persistent/f" is written as "/persistent/f". When append is false, an
        // existing file is truncated on open.
        this.fs = new FileOutputStream(name.substring(3), append);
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

    public void write(int b) throws IOException {
        fs.write(b);
    }

    public void write(byte[] b) throws IOException {
        fs.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        fs.write(b, off, len);
    }
}
