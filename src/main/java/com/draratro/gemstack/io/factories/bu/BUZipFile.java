/*
 * Adapts a ZipFile to the platform's zip proxy type. The archive is opened from the given path
 * minus its first three characters with the caller's mode, and entry lookup, enumeration, entry
 * streams and size are all served by that ZipFile.
 */
package com.draratro.gemstack.io.factories.bu;

import com.oracle.orbis.util.zip.BDJZipFileProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BUZipFile
    extends BDJZipFileProxy
{
    private String path;
    private ZipFile fs;

    public BUZipFile(String path, int mode)
        throws IOException
    {
        this.path = path;
        this.fs = new ZipFile(new File(path.substring(3)), mode);     // drop the three-character mount prefix
    }

    protected void finalize()
        throws IOException
    {
        super.finalize();
        this.fs.close();
    }

    public void close()
        throws IOException
    {
        this.fs.close();
    }

    public Enumeration entries()
    {
        return this.fs.entries();
    }

    public ZipEntry getEntry(String name)
    {
        return this.fs.getEntry(name);
    }

    public InputStream getInputStream(ZipEntry entry)
        throws IOException
    {
        return this.fs.getInputStream(entry);
    }

    /**
     * Returns the path as it was passed in, prefix included, not the shortened path that was
     * actually opened.
     */
    public String getName()
    {
        return this.path;
    }

    public int size()
    {
        return this.fs.size();
    }

}
