/*
 * Reads a zip archive stored as an entry inside a jar, where the given name has the form
 * outer.jar/inner/path. The constructor opens the outer jar, finds the inner entry and checks that
 * it starts with a zip local header. The constructor fails with FileNotFoundException or
 * ZipException and leaves the outer jar closed. Every later query (entries, getEntry,
 * getInputStream, size) opens a new stream on that inner entry and reads it from the start,
 * because an inner entry can only be read in sequence. close() clears jarFile, and the other query
 * methods test it to detect the closed state.
 */
package com.draratro.gemstack.io.factories.jar;

import com.oracle.orbis.util.zip.BDJZipFileProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class JarZipFile extends BDJZipFileProxy {

    /**
     * Null once close() has run; entries, getEntry, getInputStream and size then throw
     * IllegalStateException.
     */
    private JarFile jarFile; // starting point to traverse the jar file.
    private ZipEntry zipEntry; // jarFile entry.
    private String filename;

    public JarZipFile(String name, int mode, String nameWithNoRoot)
            throws IOException {
        // The superclass must be built first, so the outer jar path is cut here with the same "+4"
        // rule used below, which keeps the ".jar" suffix.
        super(name.substring(0, name.indexOf(".jar/")+4), mode);

        filename = nameWithNoRoot;

        // Example: "/disc/app.jar/lib/x.jar" gives j at ".jar/", so jarfilename is "/disc/app.jar"
        // (j + 4 keeps ".jar") and entryname is "lib/x.jar" (j + 5 skips the slash).
        int j = name.indexOf(".jar/");
        if (j == -1) {
            throw new FileNotFoundException(name);
        }
        String jarfilename = name.substring(0, j + 4);
        String entryname = name.substring(j + 5);
        // When a security manager is installed, read access to the outer jar is checked before the
        // jar is opened.
        SecurityManager secmgr = System.getSecurityManager();

        if (secmgr != null) {
            secmgr.checkRead(jarfilename);
        }
        // The true argument asks JarFile to verify signed entries.
        jarFile = new JarFile(jarfilename, true);
        zipEntry = jarFile.getJarEntry(entryname);
        if (zipEntry == null) {
            // The outer jar is closed before the throw so that a missing entry does not leave the
            // file open.
            jarFile.close();
            throw new FileNotFoundException(entryname);
        }

        DataInputStream ris = null;
        try {
            ris = new DataInputStream(jarFile.getInputStream(zipEntry));

            // local file header signature "PK\3\4" read as a big-endian int
            if (ris.readInt() != 0x504b0304) {
                throw new ZipException(filename + " is not a zip file");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            jarFile.close();
            throw new ZipException(filename + " is not a zip file");
        } finally {
            // Runs on both the success and the failure path, so the probe stream is always
            // released.
            if (ris != null) {
                try {
                    ris.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
    }

    public void close() throws IOException {
        if (jarFile != null) {
            jarFile.close();
            jarFile = null;
        }
        // Clears all state before the superclass close, so a second call skips the jarFile branch.
        zipEntry = null;
        filename = null;
        super.close();
    }

    public Enumeration entries() {
        if (jarFile == null) {
            throw new IllegalStateException("the zip file has been closed");
        }
        try {
            final JarInputStream zis =
                    new JarInputStream(jarFile.getInputStream(zipEntry));

            // Holds at most one entry fetched ahead. hasMoreElements stores it, and nextElement
            // hands it out and clears it, so repeated hasMoreElements calls don't skip entries.
            return new Enumeration() {

                private JarEntry next = null;

                public boolean hasMoreElements() {
                    if (next == null) {
                        try {
                            // An IOException while reading is treated as the end of the entries.
                            next = zis.getNextJarEntry();
                        } catch (IOException e) {
                            next = null;
                        }
                    }
                    return (next != null);
                }

                public Object nextElement() {
                    if (next == null) {
                        try {
                            next = zis.getNextJarEntry();
                        } catch (IOException e) {
                            next = null;
                        }
                    }
                    if (next == null) {
                        throw new NoSuchElementException();
                    }
                    JarEntry temp = next;
                    next = null;
                    return temp;
                }
            };
        } catch (IOException ioe) {
        }
        return null;
    }

    /**
     * Scans the inner archive from the start for the first entry whose name equals the given name.
     * It returns null when nothing matches or reading fails.
     */
    public ZipEntry getEntry(String name) {
        if (jarFile == null) {
            throw new IllegalStateException("the zip file has been closed");
        }
        try {
            JarInputStream jarInput =
                    new JarInputStream(jarFile.getInputStream(zipEntry));
            JarEntry jarEntry = null;
            while ((jarEntry = jarInput.getNextJarEntry()) != null) {
                if (name.equals(jarEntry.getName())) {
                    jarInput.close();
                    return jarEntry;
                }
                jarInput.closeEntry();
            }
            jarInput.close();
        } catch (IOException ioe) {
            /* returns null if failed */
        }
        return null;
    }

    /**
     * Advances a new stream until the named entry, so the returned stream reads that entry's
     * bytes. The caller owns the returned stream and must close it.
     */
    public InputStream getInputStream(ZipEntry entry)
            throws IOException {
        if (jarFile == null) {
            throw new IllegalStateException("the zip file has been closed");
        }
        JarInputStream jarInput =
                new JarInputStream(jarFile.getInputStream(zipEntry));
        JarEntry jarEntry = null;
        while ((jarEntry = jarInput.getNextJarEntry()) != null) {
            if (entry.getName().equals(jarEntry.getName())) {
                break;
            }
            jarInput.closeEntry();
        }

        // For a manifest entry that was found, the rest of the entry is copied into memory in
        // 1024-byte reads, and the jar stream is closed before a byte-array stream is returned.
        if (entry.getName().endsWith("MANIFEST.MF") && !(jarEntry == null)) {
            int bytesRead;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] dataBuffer = new byte[1024];

            while ((bytesRead =
                    jarInput.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                baos.write(dataBuffer, 0, bytesRead);
            }
            jarInput.close();
            return new ByteArrayInputStream(baos.toByteArray());
        }

        return jarInput;
    }

    public String getName() {
        return this.filename;
    }

    /**
     * Counts entries by reading the whole inner archive. If reading fails partway, the count
     * reached so far is returned.
     */
    public int size() {
        if (jarFile == null) {
            throw new IllegalStateException("the zip file has been closed");
        }
        int size = 0;
        try {
            ZipInputStream zis =
                    new ZipInputStream(jarFile.getInputStream(zipEntry));
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                size++;
                zis.closeEntry();
            }
            zis.close();
        } catch (IOException ioe) {
        }
        return size;
    }

    public void finalize() throws IOException {
        if (jarFile != null) {
            close();
        }
        super.finalize();
    }
}
