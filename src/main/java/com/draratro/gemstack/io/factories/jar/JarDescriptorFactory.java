/*
 * Maps application file paths onto entries of one mounted JAR and hands out read-only proxies for
 * them. handles first requires the current CoreAppContext app key to equal appKey, then accepts
 * /dsm/app_base/ paths, other /dsm/ paths that contain mountedJar (only when mountedJar itself is
 * under /dsm/), file: URLs with a "!/" that contain mountedJar, and relative paths whose resolved
 * form contains mountedJar. The descriptor methods resolve the path with getAbsPath, require a
 * ".jar/" segment and build the matching Jar* proxy, refusing every write mode. getFileDescriptor
 * reuses one weakly held JarFile across calls through getJarFile.
 */
package com.draratro.gemstack.io.factories.jar;

import com.oracle.orbis.io.BDJFileInputStreamProxy;
import com.oracle.orbis.io.BDJFileOutputStreamProxy;
import com.oracle.orbis.io.BDJFileProxy;
import com.oracle.orbis.io.BDJRandomAccessFileProxy;
import com.oracle.orbis.util.zip.BDJZipFileProxy;
import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.io.factories.ComponentDescriptorFactory;
import com.draratro.gemstack.io.factories.MhpPath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

public class JarDescriptorFactory implements ComponentDescriptorFactory
{	
    /**
     * Compared with the current application's key in handles; the appMask arguments of the methods
     * are not consulted.
     */
    private int appKey;
    private String mountedJar;
    private String jarRootPath;
    private final static String DSM = "/dsm/";
    private final static String DSM_APP_BASE = "/dsm/app_base/"; 
    /**
     * Holds the last JarFile opened by getJarFile; being weak, it may be collected between calls
     * and is then reopened.
     */
    private WeakReference refJarFile = new WeakReference(null);
    /**
     * Prefix for /dsm/ paths outside app_base in getAbsPath.
     */
    private static String vfsRoot = System.getProperty("bluray.vfs.root",
                                                       "");

    public JarDescriptorFactory(String mountedJar, int appKey,
                                String jarRootPath)
    {
        this.mountedJar = mountedJar;
        this.appKey = appKey;
        this.jarRootPath = jarRootPath;
    }

    public boolean handles(int appMask, String path)
    {

        // handle only if app mask belonging to this jarDescriptor's application
        if(this.appKey != CoreAppContext.getContext().getAppKey() || path == null)
            return false;

        // handle if path points to dsm/app_base directory
        if (path.startsWith(DSM_APP_BASE))
            return true;
        else if (path.startsWith(DSM))
        {
            // cannot handle if the jar ref is apps jar 
            if (!mountedJar.startsWith(DSM))
                return false;
            
            // A /dsm/ path that does not contain mountedJar falls through to the absolute-path
            // test below and is refused there.
            if(path.indexOf(mountedJar) != -1)
            {
                return true;
            }
        }
        if (path.startsWith("/")) {
            return false;
        }
        // A file: URL that fails this test still goes on to the relative resolution below.
        if (path.startsWith("file:")) {
            if ((path.indexOf("!/") != -1) && (path.indexOf(mountedJar) != -1)) {
                return true; 
            }
        }
        StringBuffer absPathBuf;
        // With a root of "." the canonical path is used alone; otherwise jarRootPath is prepended
        // with no separator inserted.
        if (jarRootPath.equals(".")) {
            absPathBuf = new StringBuffer(MhpPath.getCanonicalPath(path));
        } else {
            absPathBuf = new StringBuffer(jarRootPath)
                .append(MhpPath.getCanonicalPath(path));
        }

        // Substring match, so mountedJar may appear anywhere in the resolved path, not only as a
        // prefix.
        if(absPathBuf.toString().indexOf(mountedJar) != -1)
        {
                return true;
        }

        return false;
    }

    public BDJFileInputStreamProxy getInputStreamDescriptor(int appMask,
                                                            String path)
        throws FileNotFoundException
    {
        String absPath = getAbsPath(path);

        // The case-insensitive test requires the resolved path to name something inside a jar, not
        // the jar itself.
        if (absPath.toLowerCase().indexOf(".jar/") == -1)
            throw new FileNotFoundException("invalid path of jar access: " + absPath);

        return new JarEntryInputStream(absPath);
    }

    public BDJFileOutputStreamProxy getOutputStreamDescriptor(int appMask,
                                                              String path,
                                                              boolean append)
        throws FileNotFoundException
    {
        throw new FileNotFoundException("Can't write jar entry " + path);
    }

    public BDJRandomAccessFileProxy getRandomAccessDescriptor(int appMask,
                                                              String path,
                                                              String mode)
        throws FileNotFoundException
    {
        // "r" is tested before the null check because "r".equals(null) is simply false; "rw" is
        // reported as a refused write, any other mode as an illegal argument.
        if ("r".equals(mode)) {
            String absPath = getAbsPath(path);
            if (absPath.toLowerCase().indexOf(".jar/") == -1) {
                throw new FileNotFoundException(
                    "invalid path of jar access: " + absPath);
            }
            return new JarRandomAccessFile(absPath, mode);
        }
        else if (mode == null) {
            throw new NullPointerException("mode is null");
        }
        else if ("rw".equals(mode))  {
            throw new FileNotFoundException("Can't write jar entry " + path);
        } else {
            throw new IllegalArgumentException("invalid mode " + mode +
                                               " for " + path);
        }
    }

    public BDJZipFileProxy getZipFileDescriptor(int appMask, String path,
                                                int mode)
        throws IOException
    {
        // OPEN_READ combined with OPEN_DELETE is treated as a write attempt; every other mode
        // apart from OPEN_READ is an illegal argument.
        if (mode != ZipFile.OPEN_READ) {
            if (mode == (ZipFile.OPEN_READ | ZipFile.OPEN_DELETE)) {
                throw new FileNotFoundException("Can't write jar entry " + path);
            }
            throw new IllegalArgumentException("invalid mode " + mode +
                                               " for " + path);
        }
        
        String absPath = getAbsPath(path);
        if (absPath.toLowerCase().indexOf(".jar/") == -1) {
            throw new FileNotFoundException(
                "invalid path of jar access: " + absPath);
        }

        return new JarZipFile(absPath, mode, path);
    }

    public BDJFileProxy getFileDescriptor (int appMask,
                                           String path)
    {
        String absPath = getAbsPath(path);

        JarFile jf = null;
        // Case-insensitive position of the first ".jar": for "/d/App.JAR/img/x.png" it is 6,
        // giving jar "/d/App.JAR" and entry part "img/x.png" from index 11.
        int jarExtIndex = absPath.toLowerCase().indexOf(".jar");
        
        // No jar in the path: a plain file proxy on the unresolved path.
        if (jarExtIndex == -1)
            return new BDJFileProxy(path);

        try {
            jf = getJarFile(absPath.substring(0, jarExtIndex + ".jar".length()));
            // A path ending at the jar, such as "/d/a.jar", stands for the archive root; the
            // boolean records whether the caller's path was absolute.
            if (absPath.toLowerCase().indexOf(".jar/") == -1 &&
                absPath.toLowerCase().endsWith(".jar")) {

                return new JarRootFile(jf, path, path.startsWith("/"));
            }
            // assumes path of JarEntry has terminating '/' for directory entries.
            JarEntry je = jf.getJarEntry(absPath.substring(jarExtIndex +
                                                           ".jar/".length()) +
                                         "/");
            // The directory form is tried first, so a name present both as directory and as file
            // resolves to the directory.
            if (je != null) {
                return new JarEntryFile(jf, je, path.startsWith("/"));
            }
            je = jf.getJarEntry(absPath.substring(
                                    jarExtIndex + ".jar/".length()));
            if (je != null) {
                return new JarEntryFile(jf, je, path.startsWith("/"));
            }
            // Neither lookup matched: the cache is cleared so getJarFile opens the jar afresh, and
            // the entry file is built from the bare name.
            refJarFile = new WeakReference(null);
            jf = getJarFile(absPath.substring(0,
                                              jarExtIndex +
                                              ".jar".length()));
                
            return new JarEntryFile(jf, absPath.substring(
                                        jarExtIndex + ".jar/".length()),
                                    path.startsWith("/"));
        } catch (IOException e) {
            // An unreadable jar still yields a root file proxy, with no JarFile behind it.
            return new JarRootFile(null, path, path.startsWith("/"));
        }
    }

    /**
     * A still-reachable cached JarFile is returned whatever absPath is given; only after it is
     * collected or cleared is absPath opened without verification and cached.
     */
    private JarFile getJarFile(String absPath)
        throws IOException
    {
        Object ref = refJarFile.get();
        if (ref != null) {
            return (JarFile) ref;
        }
        JarFile jf = new JarFile(absPath, false);
        refJarFile = new WeakReference(jf);

        return jf;
    }

    private String getAbsPath(String path)
    {
        // substring(5) drops "/dsm/", so "/dsm/00001/a" becomes vfsRoot + "BDMV/JAR/00001/a".
        if (path.startsWith(DSM) && !path.startsWith(DSM_APP_BASE))
            return vfsRoot + "BDMV/JAR/" + path.substring(5);
        else if (path.startsWith("file:")) {
            // "file:/x/a.jar!/b" becomes "/x/a.jar/b"; a file: URL without "!/" is resolved like a
            // relative path below.
            int idx = path.indexOf("!/");
            if (idx != -1) {
                return path.substring(5, idx) + path.substring(idx+1);
            }
        }

        String jarPath;
        // "/dsm/app_base/a/b" resolves as "a/b" against jarRootPath.
        if (path.startsWith(DSM_APP_BASE)) {
            jarPath =
                path.substring(DSM_APP_BASE.length());
        } else {
            jarPath = path;
        }
        if (jarRootPath.equals(".")) {
            return MhpPath.getCanonicalPath(jarPath);
        } else {
            return new StringBuffer(jarRootPath)
                .append(MhpPath.getCanonicalPath(jarPath)).toString();
        }
    }

    public String toString()
    {
      return new StringBuffer("<JarDescriptorFactory(")
	.append(mountedJar).append(", ")
	.append(appKey).append(")>")	.toString();
    }
}
