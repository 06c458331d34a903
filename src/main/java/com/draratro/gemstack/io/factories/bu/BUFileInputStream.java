/*
 * Adapts a FileInputStream to the platform's input-stream proxy type. The constructor opens the
 * given path minus its first three characters, and each read, skip, available, getFD and close
 * call is passed unchanged to that single stream.
 */
package com.draratro.gemstack.io.factories.bu;

import com.oracle.orbis.io.BDJFileInputStreamProxy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BUFileInputStream
    extends BDJFileInputStreamProxy
{
    private String path;
    private FileInputStream fs;

    /**
     * A path shorter than three characters makes substring throw StringIndexOutOfBoundsException
     * before any file is opened.
     */
    public BUFileInputStream(String path)
        throws FileNotFoundException
    {
        this.path = path;
        this.fs = new FileInputStream(path.substring(3));	// drop the three-character mount prefix
    }

    public int available()
        throws IOException
    {
        return this.fs.available();
    }


    public void close()
        throws IOException
    {
        this.fs.close();
    }

    /**
     * Closes the wrapped stream even if close was never called; a repeated close on a
     * FileInputStream has no effect.
     */
    public void finalize()
        throws IOException
    {
        super.finalize();
        this.fs.close();
    }

    public FileDescriptor getFD()
        throws IOException
    {
        return this.fs.getFD();
    }

    public int read()
        throws IOException
    {
        return this.fs.read();
    }

    public int read(byte[] b)
        throws IOException
    {
        return this.fs.read(b);
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        return this.fs.read(b, off, len);
    }

    public long skip(long n)
        throws IOException
    {
        return this.fs.skip(n);
    }

}
