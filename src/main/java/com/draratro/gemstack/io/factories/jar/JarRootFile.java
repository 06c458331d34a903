/*
 * Presents a whole JAR as a read-only directory proxy. A null JarFile means the archive could not
 * be opened, and the proxy then reports that nothing exists. Length and modification time are
 * always 0 and isFile is false. list returns the archive's top-level names. canWrite and every
 * modifying method throw AccessControlException.
 */
package com.draratro.gemstack.io.factories.jar;

import com.oracle.orbis.io.BDJFileProxy;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarRootFile
    extends BDJFileProxy
{
    String name;
    JarFile jar;
    boolean absolute;

    public JarRootFile(JarFile jar, String name, boolean absolute)
    {
        super(name);
	this.jar = jar;
        this.name = name;
        this.absolute = absolute;
    }

    public boolean canRead()
    {
        return (jar != null);
    }

    public boolean canWrite()
    {
        throw new AccessControlException("can't write JAR file");
    }

    public boolean delete()
    {
        throw new AccessControlException("can't write JAR file");
    }

    public void deleteOnExit()
    {
        throw new AccessControlException("can't write JAR file");
    }

    public boolean exists()
    {
        return (jar != null);
    }

    public boolean isAbsolute()
    {
        return absolute;
    }

    /**
     * Directory status follows whether the archive was opened, in line with exists and canRead.
     */
    public boolean isDirectory()
    {
        return (jar != null);
    }

    public boolean isFile()
    {
        return false;
    }

    public boolean isHidden()
    {
        return false;
    }

    public long lastModified()
    {
        if (jar != null) {
	    return 0;
        }
        return 0;
    }

    public boolean setLastModified(long time)
    {
        throw new AccessControlException("can't write JAR file");
    }

    public boolean setReadOnly()
    {
        throw new AccessControlException("can't write JAR file");
    }

    public long length()
    {
	return 0;
    }

    /**
     * Keeps the names that contain no / once a trailing / is dropped: entries a.txt, img/ and
     * img/b.png give a.txt and img. A top-level directory stored only through deeper names, such
     * as img/b.png without img/, is not listed.
     */
    public String[] list()
    {
        if (jar == null) {
            return null;
        }

        ArrayList v = new ArrayList();

        for(Enumeration e = jar.entries() ; e.hasMoreElements();) {
            JarEntry je = (JarEntry)e.nextElement();
            String childName = je.getName();
            if (childName.endsWith("/")) {
                childName =
                    childName.substring(0, childName.length() - 1);
            }
            if(childName.indexOf("/") == -1)
                v.add(childName);
        }
        String[] childArray = new String[v.size()];
        for (int i=0; i < v.size(); ++i) {
            childArray[i] = (String)v.get(i);
        }

        return childArray;
    }

    public boolean mkdir()
    {
        throw new AccessControlException("can't write JAR file");
    }

    public boolean createNewFile()
        throws IOException
    {
        throw new AccessControlException("can't write JAR file");
    }

    public boolean renameTo(String dest)
    {
        throw new AccessControlException("can't write JAR file");
    }

    /**
     * Returns the name given at construction, not the archive's path.
     */
    public String toString()
    {
        return name;
    }
}
