/*
 * Adapts a FileOutputStream to the platform's output-stream proxy type. It opens the given path
 * minus its first three characters and passes each write, getFD and close call to that one stream.
 */
package com.draratro.gemstack.io.factories.bu;

import com.oracle.orbis.io.BDJFileOutputStreamProxy;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BUFileOutputStream
    extends BDJFileOutputStreamProxy
{
    private String path;
    private FileOutputStream fs;

    /**
     * When append is true, writes go after the existing contents; when false, FileOutputStream
     * truncates an existing file on open.
     */
    public BUFileOutputStream(String path, boolean append)
        throws FileNotFoundException
    {
        this.path = path;
        this.fs = new FileOutputStream(path.substring(3), append);	// drop the three-character mount prefix
    }

    public void close()
        throws IOException
    {
        this.fs.close();
    }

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

    public void write(int b)
        throws IOException
    {
        this.fs.write(b);
    }

    public void write(byte[] b)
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
