package com.draratro.gemstack.io.factories.bu;

import com.oracle.orbis.io.BDJFileInputStreamProxy;
import com.oracle.orbis.io.BDJFileOutputStreamProxy;
import com.oracle.orbis.io.BDJFileProxy;
import com.oracle.orbis.io.BDJRandomAccessFileProxy;
import com.oracle.orbis.util.zip.BDJZipFileProxy;
import com.draratro.gemstack.io.factories.ComponentDescriptorFactory;
import com.draratro.gemstack.io.factories.MhpPath;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the paths under bluray.bindingunit.root. The BU proxies drop the three-character mount
 * prefix to reach the host file; access itself is left to the file permissions of the caller.
 */
public class BUDescriptorFactory implements ComponentDescriptorFactory
{
    private String bindingunitRoot;

    BUDescriptorFactory()
    {
        bindingunitRoot = System.getProperty("bluray.bindingunit.root", "/OS/bindingunit");
    }

    /**
     * The path is canonicalised first, so ".." cannot leave the root.
     */
    public boolean handles(int type, String path)
    {
        return (path != null) && MhpPath.getCanonicalPath(path).startsWith(bindingunitRoot);
    }

    public BDJFileInputStreamProxy getInputStreamDescriptor(int type, String path)
        throws FileNotFoundException
    {
        return new BUFileInputStream(MhpPath.getCanonicalPath(path));
    }

    public BDJFileOutputStreamProxy getOutputStreamDescriptor(int type, String path,
                                                              boolean append)
        throws FileNotFoundException
    {
        return new BUFileOutputStream(MhpPath.getCanonicalPath(path), append);
    }

    public BDJRandomAccessFileProxy getRandomAccessDescriptor(int type, String path,
                                                              String mode)
        throws FileNotFoundException
    {
        return new BURandomAccessFile(MhpPath.getCanonicalPath(path), mode);
    }

    public BDJZipFileProxy getZipFileDescriptor(int type, String path, int mode)
        throws IOException
    {
        return new BUZipFile(MhpPath.getCanonicalPath(path), mode);
    }

    /**
     * A plain file on the host path.
     */
    public BDJFileProxy getFileDescriptor(int type, String path)
    {
        return new BDJFileProxy(MhpPath.getCanonicalPath(path).substring(3));
    }

    public String toString()
    {
        return "<BUDescriptorFactory(" + bindingunitRoot + ")>";
    }
}
