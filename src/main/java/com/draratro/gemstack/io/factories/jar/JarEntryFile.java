/*
 * Presents one entry of an open JarFile as a read-only file proxy. Existence, type, size and time
 * come from the JarEntry. That entry is null when the name was not found, and the queries then
 * report a missing file with zero size and time. list scans every entry of the archive for direct
 * children. canWrite and every modifying method throw AccessControlException instead of returning
 * false.
 */
package com.draratro.gemstack.io.factories.jar;

import com.oracle.orbis.io.BDJFileProxy;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarEntryFile extends BDJFileProxy
{
    JarFile jar;
    JarEntry je;
    boolean absolute;

    public JarEntryFile(JarFile jar, JarEntry je, boolean absolute)
    {
        super(je.getName());
        this.jar = jar;
        this.je = je;
        this.absolute = absolute;
    }

    /**
     * Looks the name up itself; a name with no entry leaves je null, so exists and canRead report
     * false.
     */
    public JarEntryFile(JarFile jar, String name, boolean absolute)
    {
        super(name);
        this.jar = jar;
        this.je = jar.getJarEntry(name);
        this.absolute = absolute;
    }

    public boolean canRead()
    {
        return (je != null);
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
        return (je != null);
    }

    public boolean isAbsolute()
    {
        return absolute;
    }

    /**
     * A JarEntry counts as a directory when its name ends in /, so the answer depends on the
     * archive storing such names.
     */
    public boolean isDirectory()
    {
        return (je != null) ? je.isDirectory() : false;
    }

    public boolean isFile()
    {
        return (je != null) ? !je.isDirectory() : false;
    }

    public boolean isHidden()
    {
        return false;
    }

    public long lastModified()
    {
        return (je != null) ? je.getTime() : 0;
    }

    public boolean setLastModified(long time)
    {
        throw new AccessControlException("can't write JAR file");
    }

    public boolean setReadOnly()
    {
        throw new AccessControlException("can't write JAR file");
    }

    /**
     * ZipEntry.getSize returns -1 when the size is unknown, and that value is passed through.
     */
    public long length()
    {
        return (je != null) ? je.getSize() : 0;
    }

    /**
     * Collects direct children. For directory img/, entry img/a.png gives a.png and img/sub/ gives
     * sub. img/sub/b.png is skipped because of its remaining /, and img/ itself, trimmed to img,
     * no longer contains img/.
     */
    public String[] list()
    {
        if (!isDirectory()) {
            return null;
        }

        Vector v = new Vector();

        for(Enumeration e = jar.entries() ; e.hasMoreElements();) {
            JarEntry child = (JarEntry)e.nextElement();
            String childName = child.getName();
            if (childName.endsWith("/")) {
                childName =
                    childName.substring(0, childName.length() - 1);
            }
            if(childName.indexOf(this.je.getName()) != -1) {
                String relName =
                    childName.substring(this.je.getName().length());
                if(relName.indexOf("/") == -1)
                    v.add(relName);
            }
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

    public String toString()
    {
        return (je != null) ? je.toString() : super.toString();
    }
}
