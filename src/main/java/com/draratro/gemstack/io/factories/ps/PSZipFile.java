/*
 * Wraps a java.util.zip.ZipFile behind the BDJZipFileProxy type: entry listing, lookup, stream
 * opening, size and close are forwarded to the wrapped archive, while getName reports the full
 * path string the caller passed in.
 */
package com.draratro.gemstack.io.factories.ps;

import com.oracle.orbis.util.zip.BDJZipFileProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PSZipFile extends BDJZipFileProxy
{
    private ZipFile fs = null;
    private String path = null;
    
    public PSZipFile(String file, int mode)
    throws IOException
    {
        super();
        this.path = file;
        // The first three characters of the given path are dropped before opening the archive, so
        // getName and the opened file differ by that prefix; mode is handed unchanged to ZipFile.
        this.fs = new ZipFile(new File(file.substring(3)), mode);
    }
    
    /**
     * Closes the wrapped archive when the object is collected, after the superclass finalizer has
     * run.
     */
    protected void finalize()
    throws IOException 
    {
        super.finalize();
        fs.close();
    }
    
    public void close() throws IOException{
        fs.close();
    }

    public Enumeration entries(){
        return fs.entries();
    }

    public ZipEntry getEntry(String name){
        return fs.getEntry(name);
    }

    public InputStream getInputStream(ZipEntry entry) 
    throws IOException
    {
        return fs.getInputStream(entry);
    }

    public String getName(){
        return this.path;
    }

    public int size(){
        return fs.size();
    }

}
