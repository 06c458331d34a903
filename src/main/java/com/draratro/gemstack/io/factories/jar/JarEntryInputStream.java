/*
 * Streams one JAR entry named by a path of the form jar path + ".jar/" + entry name. The
 * constructor checks read permission on the jar, binds a JarFileDescriptor to a fresh
 * FileDescriptor through native setProxy, opens the JarFile and the entry stream, and then stores
 * that stream in the descriptor proxy. Reads delegate to the stream; close releases the stream and
 * the JarFile and clears the proxy.
 */
package com.draratro.gemstack.io.factories.jar;

import com.oracle.orbis.io.BDJFileDescriptorProxy;
import com.oracle.orbis.io.BDJFileInputStreamProxy;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarEntryInputStream
    extends BDJFileInputStreamProxy
{
    private JarFile jf = null;
    private InputStream jis = null;
    private FileDescriptor fd;
    private JarFileDescriptor fdproxy;

    public JarEntryInputStream(String name)
        throws FileNotFoundException
    {
	// Case-sensitive split at the first ".jar/": "/d/a.jar/x/y" gives jar "/d/a.jar" and entry
	// "x/y".
	int jarExtIndex = name.indexOf(".jar/");
        if (jarExtIndex == -1) {
            throw new FileNotFoundException(name);
        }
        String jarName = name.substring(0, jarExtIndex + ".jar".length());
        String entryName = name.substring(jarExtIndex + ".jar/".length());
        
        SecurityManager sm = System.getSecurityManager();
        
	if (sm != null)
	    sm.checkRead(jarName);
        fd = new FileDescriptor();
        fdproxy = new JarFileDescriptor();
        // The descriptor is bound before opening so that close, called on failure, finds fdproxy
        // set.
        setProxy(fd, fdproxy);
	try {
	    jf = new JarFile(jarName, false);
            // A name that also exists as a directory entry is refused, since a directory has no
            // content to stream.
            if (jf.getJarEntry(entryName + "/") != null) {
                throw new FileNotFoundException(entryName + " is a directory");
            }
	    JarEntry je = jf.getJarEntry(entryName);
	    if (je == null)
		throw new FileNotFoundException(entryName);
	    jis = jf.getInputStream(je);
	} catch (IOException e) {
	    // Every IOException above, including the FileNotFoundExceptions, is reported as
	    // FileNotFoundException naming the full path, once the JarFile is closed.
	    try {
		// close copes with a partly opened state because it null-checks jis and jf.
		close();
	    } catch (IOException ce) {
	    }
	    throw new FileNotFoundException(name);
	}
	fdproxy.set(jis);
    }

    public int available()
        throws IOException
    {
	return jis.available();
    }

    public int read()
        throws IOException
    {
        // After close jis is null, so reads throw IOException.
        if (jis != null)
            return jis.read();
        else throw new IOException();
    }


    public int read(byte[] b)
        throws IOException
    {
	return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        if (jis != null)
            return jis.read(b, off, len);
        else throw new IOException();
    }

    public long skip(long n)
        throws IOException
    {
	return jis.skip(n);
    }

    public void close()
        throws IOException
    {
        if (jis != null)
            jis.close();
        // Nulling both fields makes a second close, or finalize, release nothing again.
        jis = null;
        if (jf != null)
            jf.close();
        jf = null;
	fdproxy.set(null);
    }

    public final FileDescriptor
    getFD()
        throws IOException
    {
	if (fd != null)
	    return fd;
	else
	    throw new IOException();
    }

    public void
    finalize()
        throws IOException
    {
	// Only a stream that is still open is closed here.
	if (jis != null)
	    close();
	super.finalize();
    }
    private native void setProxy(FileDescriptor fd, BDJFileDescriptorProxy px);
    private native BDJFileDescriptorProxy getProxy(FileDescriptor fd);
}
