/*
 * Forwards seek, length, read and write calls to a RandomAccessFile opened on the given name with
 * its first three characters removed. The mode string goes straight to RandomAccessFile, so a
 * value it does not accept makes the constructor throw IllegalArgumentException.
 */
package com.draratro.gemstack.io.factories.ps;

import com.oracle.orbis.io.BDJRandomAccessFileProxy;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PSRandomAccessFile extends BDJRandomAccessFileProxy {

    private String path;
    private RandomAccessFile fs;

    public PSRandomAccessFile(String name, String mode) throws FileNotFoundException {
        this.path = name;
        // Example: "/OS/persistent/f" opens "/persistent/f". In a writable mode, RandomAccessFile
        // creates the file if it is absent.
        this.fs = new RandomAccessFile(name.substring(3), mode);
    }

    public void close() throws IOException {
        fs.close();
    }

    public FileDescriptor getFD() throws IOException {
        return fs.getFD();
    }

    public long getFilePointer() throws IOException {
        return fs.getFilePointer();
    }

    public long length() throws IOException {
        return fs.length();
    }

    public int read() throws IOException {
        return fs.read();
    }

    public int read(byte [] b, int off, int len) throws IOException {
        return fs.read(b, off, len);
    }

    public void seek(long pos) throws IOException {
        fs.seek(pos);
    }

    /**
     * Shortening the file below the current file pointer moves the pointer to the new end.
     */
    public void setLength(long newLength) throws IOException {
        fs.setLength(newLength);
    }

    public void write(int b) throws IOException {
        fs.write(b);
    }

    public void write(byte [] b, int off, int len) throws IOException {
        fs.write(b, off, len);
    }
}
