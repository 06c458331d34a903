/*
 * Stand-in for the player VM's base of a redirected java.io.RandomAccessFile: the VM forwards
 * the file's calls to the subclass a descriptor factory returns.
 */
package com.oracle.orbis.io;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class BDJRandomAccessFileProxy {

    public abstract void close() throws IOException;

    public abstract FileDescriptor getFD() throws IOException;

    public abstract long getFilePointer() throws IOException;

    public abstract long length() throws IOException;

    public abstract int read() throws IOException;

    public abstract int read(byte[] b, int off, int len) throws IOException;

    public abstract void seek(long pos) throws IOException;

    public abstract void setLength(long newLength) throws IOException;

    public abstract void write(int b) throws IOException;

    public abstract void write(byte[] b, int off, int len) throws IOException;
}
