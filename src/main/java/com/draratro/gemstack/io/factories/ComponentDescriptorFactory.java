package com.draratro.gemstack.io.factories;

import com.oracle.orbis.io.BDJFileInputStreamProxy;
import com.oracle.orbis.io.BDJFileOutputStreamProxy;
import com.oracle.orbis.io.BDJFileProxy;
import com.oracle.orbis.io.BDJRandomAccessFileProxy;
import com.oracle.orbis.util.zip.BDJZipFileProxy;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the file operations on the stack paths it handles. The VM asks FactoryRegistry for the
 * factory that handles a path and hands the operation to it.
 */
public interface ComponentDescriptorFactory
{
    public boolean handles(int type, String path);

    public BDJFileInputStreamProxy getInputStreamDescriptor(int type, String path)
        throws FileNotFoundException;

    public BDJFileOutputStreamProxy getOutputStreamDescriptor(int type, String path,
                                                              boolean append)
        throws FileNotFoundException;

    public BDJRandomAccessFileProxy getRandomAccessDescriptor(int type, String path,
                                                              String mode)
        throws FileNotFoundException;

    public BDJZipFileProxy getZipFileDescriptor(int type, String path, int mode)
        throws IOException;

    public BDJFileProxy getFileDescriptor(int type, String path);
}
