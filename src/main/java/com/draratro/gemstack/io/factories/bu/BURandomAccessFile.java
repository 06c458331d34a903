/*
 * Adapts a RandomAccessFile to the platform's random-access proxy type. The constructor opens the
 * given path minus its first three characters in the requested mode, and all position, length,
 * read and write calls go straight to that file, so the file pointer lives only in the wrapped
 * RandomAccessFile.
 */
package com.draratro.gemstack.io.factories.bu;

import com.oracle.orbis.io.BDJRandomAccessFileProxy;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BURandomAccessFile
    extends BDJRandomAccessFileProxy
{
    private String path;
    private RandomAccessFile fs;

    /**
     * The mode string reaches RandomAccessFile unchanged, so a value other than r, rw, rws or rwd
     * fails there with IllegalArgumentException.
     */
    public BURandomAccessFile(String path, String mode)
        throws FileNotFoundException
    {
        this.path = path;
        this.fs = new RandomAccessFile(path.substring(3), mode); // drop the three-character mount prefix
    }

    public void close()
        throws IOException
    {
        this.fs.close();
    }

    public FileDescriptor getFD()
        throws IOException
    {
        return this.fs.getFD();
    }

    public long getFilePointer()
        throws IOException
    {
        return this.fs.getFilePointer();
    }

    public long length()
        throws IOException
    {
        return this.fs.length();
    }

    public int read()
        throws IOException
    {
        return this.fs.read();
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        return this.fs.read(b, off, len);
    }

    public void seek(long pos)
        throws IOException
    {
        this.fs.seek(pos);
    }

    /**
     * Shrinking the file below the current file pointer moves the pointer to the new end, as
     * RandomAccessFile does.
     */
    public void setLength(long newLength)
        throws IOException
    {
        this.fs.setLength(newLength);
    }

    public void write(int b)
        throws IOException
    {
        this.fs.write(b);
    }

    public void write(byte[] b, int off, int len)
        throws IOException
    {
        this.fs.write(b, off, len);
    }

}
