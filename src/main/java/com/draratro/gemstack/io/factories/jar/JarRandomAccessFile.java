/*
 * Serves one JAR entry as a read-only random-access file, for paths split at the first ".jar/"
 * into jar name and entry name. After the permission check and the native binding of a
 * JarFileDescriptor to a new FileDescriptor, the constructor reads the entry into memory and
 * stores the JarEntry in the proxy. A non-null je marks the file as open; length and the read
 * methods check it and work from buffer and fp, while close only drops je and the proxy binding.
 */
package com.draratro.gemstack.io.factories.jar;

import com.oracle.orbis.io.BDJFileDescriptorProxy;
import com.oracle.orbis.io.BDJRandomAccessFileProxy;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Read-only random access. The entry is read whole into buffer when opened, and the JAR closed;
 * reads then index buffer at fp. Writes and setLength always throw IOException.
 */
public class JarRandomAccessFile
    extends BDJRandomAccessFileProxy
{
    private JarEntry je = null;
    private FileDescriptor fd;
    private JarFileDescriptor fdproxy;
    private byte[] buffer;
    private long fp;

    public JarRandomAccessFile(String name, String mode)
        throws FileNotFoundException
    {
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
        setProxy(fd, fdproxy);
	JarFile jf = null;
	try {
	    jf = new JarFile(jarName, false);
	    // A missing entry becomes FileNotFoundException for the full name through the catch below.
	    je = (JarEntry)jf.getEntry(entryName);
	    if (je == null)
		throw new FileNotFoundException(entryName);
	    InputStream jis = jf.getInputStream(je);
	    int offset = 0;
	    // The size from the entry header is narrowed to int; the loop repeats because one read may
	    // return fewer bytes than asked.
	    int entrysz = (int)je.getSize();
	    int bytes;
	    buffer = new byte[entrysz];
	    while (offset < entrysz) {
		bytes = jis.read(buffer, offset, entrysz - offset);
		// A stream that ends before the header size is reached is reported as
		// FileNotFoundException(name).
		if (bytes == -1)
		    throw new IOException();
		offset += bytes;
	    }
	    jis.close();
	} catch (IOException e) {
	    throw new FileNotFoundException(name);
	} finally {
	    // Closing the JarFile also closes the entry stream when a read failed.
	    try {
		if (jf != null)
		    jf.close();
	    } catch (IOException e) {
	    }
	}
	// Reading starts at offset 0, and storing je in the proxy marks the file open.
	fp = 0;
	fdproxy.set(je);
    }

    public long length()
        throws IOException
    {
        if (je != null) {
	    return je.getSize();
	}
        else
            throw new IOException();
    }


    public int read()
        throws IOException
    {
        if (je != null)
	    if (fp < buffer.length) {
		// Masking returns a byte 0xFF as 255, keeping it distinct from the -1 that signals end of
		// data.
		return buffer[(int)fp++] & 0xff;
	    }
	    else {
		return -1;
	    }
        else throw new IOException();
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
	int bytes;
	int i;

        if (je != null) {
	    if (fp >= buffer.length)
		return -1;

	    // Copies at most len bytes and stops at the buffer end: with 10 bytes, fp 8 and len 5, two
	    // bytes are copied, 2 is returned and fp becomes 10.
	    for (i=0; i<len && fp < buffer.length; i++) {
		b[off+i] = buffer[(int)fp++];
	    }

	    bytes = i;
	}
        else throw new IOException();

	return bytes;
    }

    public void write(int b)
        throws IOException
    {
	throw new IOException();
    }

    public void write(byte[] b, int off, int len)
        throws IOException
    {
	throw new IOException();
    }

    public void seek(long pos)
        throws IOException
    {
	// The position is stored unchecked; at or past the buffer end, later reads return -1.
	fp = pos;
    }

    public void setLength(long newLength)
        throws IOException
    {
	throw new IOException();
    }

    public void close()
        throws IOException
    {	
        // Only je is cleared, so later reads and length throw IOException; getFilePointer still
        // answers.
        je = null;
	fdproxy.set(null);
    }

    public final FileDescriptor getFD()
        throws IOException
    {
	if (fd != null)
	    return fd;
	else
	    throw new IOException();
    }

    public long getFilePointer()
        throws IOException
    {
        return fp;
    }

    public void finalize()
	throws Throwable
    {
	if (je != null)
	    close();
	super.finalize();
    }
    private native void setProxy(FileDescriptor fd, BDJFileDescriptorProxy px);
    private native BDJFileDescriptorProxy getProxy(FileDescriptor fd);
}
