/*
 * Gives file operations on a path under the persistent storage root. Each operation first asks
 * getCredentialPath for a redirected path. That happens when the caller holds
 * PersistentStoragePermission and RootCertManager reports a grantor digest, and the operation then
 * acts on that path with no further checks. Otherwise, unprivileged callers (those without
 * AllPermission) go through canAccess, which consults PSAttributes for the target and, for reads,
 * for every ancestor below the root. mkdir and createNewFile record default attributes owned by
 * the current app after they create a file. Actual disk access uses File objects built by
 * createFile, which drops the first three characters of the path.
 */
package com.draratro.gemstack.io.factories.ps;

import com.oracle.orbis.io.BDJFileProxy;
import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppId;

import java.io.File;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.PrivilegedAction;

class PSFile extends BDJFileProxy {

    /**
     * Normalized absolute path, still including the persistent root prefix, and used for all
     * permission and attribute lookups.
     */
    private String path;
    /**
     * File for path with its first three characters removed, built once in the constructor.
     */
    private File fs;
    /**
     * Static and shared by all instances. Each constructor call overwrites it, and getParent,
     * getCredentialPath and renameTo read it.
     */
    private static String persistentRoot;

    public PSFile(String name) {
        super(name);

        // The property is read inside doPrivileged, so the caller does not need permission to read
        // system properties.
        persistentRoot = (String)
                AccessController.doPrivileged(new PrivilegedAction() {
                   public Object run() {
                       return System.getProperty("dvb.persistent.root", "/OS/persistent");
                   }
                });

        this.path = normalizePath(name);
        fs = createFile(this.path);
    }

    /**
     * Paths without "/." are returned unchanged. Otherwise the path is rebuilt segment by segment.
     * Example: "/OS/persistent/a/../b/./c" becomes "/OS/persistent/b/c", and a path that resolves
     * to nothing becomes "/".
     */
    private static String normalizePath(String name) {
        if (name.indexOf("/.") == -1) {
            return name;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int len = name.length();
        // The loop uses <= so that the last segment after the final slash is handled (end becomes
        // len).
        while (start <= len) {
            int end = name.indexOf('/', start);
            if (end == -1) {
                end = len;
            }
            String seg = name.substring(start, end);
            if (seg.equals("..")) {
                // ".." drops the last appended segment. At the top, lastIndexOf returns -1 and the
                // ".." is ignored.
                int idx = sb.toString().lastIndexOf('/');
                if (idx >= 0) {
                    sb.setLength(idx);
                }
            } else if ((seg.length() > 0) && !seg.equals(".")) {
                sb.append('/').append(seg);
            }
            start = end + 1;
        }
        return (sb.length() == 0) ? "/" : sb.toString();
    }

    private File createFile(String name) {
        // Example: "/OS/persistent/x" becomes the File "/persistent/x". The prefix is removed by
        // length only and is not checked.
        return new File(name.substring("/OS".length()));
    }

    /**
     * With the storage permission, the result comes from the redirected file or fs. Without it,
     * canAccess with read mode 4 decides, and a refusal throws instead of returning false.
     */
    public boolean canRead() {
        try {
            AccessController.checkPermission(new PersistentStoragePermission(path, 1));
            String name = getCredentialPath(path, 1);
            if (name != null) {
                return createFile(name).canRead();
            }
            return fs.canRead();
        } catch (AccessControlException ace) {
            if (canAccess(path, 4)) {
                return fs.canRead();
            }
            throw new AccessControlException("can't read " + path);
        }
    }

    public boolean canWrite() {
        try {
            AccessController.checkPermission(new PersistentStoragePermission(path, 2));
            // Holding the storage permission returns true without looking at the file.
            return true;
        } catch (AccessControlException ace) {
        }

        // An unprivileged caller needs write access to both the parent and the target. A null
        // parent, just below the root, counts as allowed in canAccess.
        if ((isPrivilegedContext()==false) &&
               ((canAccess(getParent(path), 2) == false) ||
                (canAccess(path, 2) == false))) {
            throw new AccessControlException("can't write " + path);
        }
        return fs.canWrite();
    }

    public boolean delete() {
        String name = getCredentialPath(path, 2);
        if (name != null) {
            File f = createFile(name);
            return f.delete();
        }

        // Deleting needs write access to the parent directory only, not to the target.
        if ((isPrivilegedContext()==false) &&
               (canAccess(getParent(path), 2) == false)) {
            throw new AccessControlException("can't delete " + path);
        }
        return fs.delete();
    }

    public void deleteOnExit() {
    }

    public boolean exists() {
        // Query methods like this one use the redirected file when there is one. Otherwise they
        // read fs directly with no attribute check.
        String name = getCredentialPath(path, 1);
        if (name != null) {
            File f = createFile(name);
            return f.exists();
        }
        return fs.exists();
    }

    public boolean isAbsolute() {
        return true;
    }

    public boolean isDirectory() {
        String name = getCredentialPath(path, 1);
        if (name != null) {
            File f = createFile(name);
            return f.isDirectory();
        }
        return fs.isDirectory();
    }

    public boolean isFile() {
        String name = getCredentialPath(path, 1);
        if (name != null) {
            File f = createFile(name);
            return f.isFile();
        }
        return fs.isFile();
    }

    public boolean isHidden() {
        return false;
    }

    public long lastModified() {
        String name = getCredentialPath(path, 1);
        if (name != null) {
            File f = createFile(name);
            return f.lastModified();
        }
        return fs.lastModified();
    }

    public boolean setReadOnly() {
        String name = getCredentialPath(path, 2);
        if (name != null) {
            File f = createFile(name);
            return f.setReadOnly();
        }

        // Unlike delete, this checks write access on the path itself, not on its parent.
        if ((isPrivilegedContext()==false) &&
                (canAccess(path, 2) == false)) {
            throw new AccessControlException("can't write " + path);
        }

        return fs.setReadOnly();
    }

    public long length() {
        String name = getCredentialPath(path, 1);
        if (name != null) {
            File f = createFile(name);
            return f.length();
        }
        return fs.length();
    }

    public String[] list() {
        String name = getCredentialPath(path, 1);
        if (name != null) {
            File f = createFile(name);
            return f.list();
        }

        // Listing needs read mode 4 on the directory, and canAccess also walks its ancestors.
        if ((isPrivilegedContext()==false) &&
                (canAccess(path, 4) == false)) {
            throw new AccessControlException("can't list " + path);
        }

        return fs.list();
    }

    public boolean mkdir() {
        String name = getCredentialPath(path, 2);
        if (name != null) {
            File f = createFile(name);
            return f.mkdir();
        }

        if ((isPrivilegedContext()==false) &&
                (canAccess(getParent(path), 2) == false)) {
            throw new AccessControlException("can't mkdir " + path);
        }

        // Attributes are created only when this call made the directory. On the redirected branch
        // above, none are created.
        if (fs.mkdir()) {
            final CoreAppId id = CoreAppContext.getContext().getCoreAppId();
            PSAttributes.createDefaultAttributes(path, id);
            return true;
        }
        return false;
    }

    public boolean createNewFile() throws IOException {
        String name = getCredentialPath(path, 2);
        if (name != null) {
            File f = createFile(name);
            return f.createNewFile();
        }

        if ((isPrivilegedContext()==false) &&
                (canAccess(getParent(path), 2) == false)) {
            throw new AccessControlException("can't create " + path);
        }

        // As with mkdir, default attributes owned by the current app are recorded only after a
        // file is actually created.
        if (fs.createNewFile() == true) {
            final CoreAppId id = CoreAppContext.getContext().getCoreAppId();
            PSAttributes.createDefaultAttributes(path, id);
            return true;
        }
        return false;
    }

    public boolean renameTo(String dest) {
        // Source and destination are resolved separately, so one side may be redirected and the
        // other not.
        dest = normalizePath(dest);
        String src = getCredentialPath(path, 2);
        String dstPath = getCredentialPath(dest, 2);

        if (src == null) {
            src = path;
            if (isPrivilegedContext() == false) {
                if (canAccess(getParent(path), 2) == false) {
                    throw new AccessControlException("can't rename " + path + " to " + dest);
                }
            }
        }
        if (dstPath == null) {
            dstPath = dest;
            if (isPrivilegedContext() == false) {
                // An unprivileged caller may only rename into the persistent root, and needs write
                // access to both parent directories.
                if ((dest.startsWith(persistentRoot) == false) ||
                        (canAccess(getParent(dest), 2) == false)) {
                    throw new AccessControlException("can't rename " + path + " to " + dest);
                }
            }
        }

        File s = createFile(src);
        File d = createFile(dstPath);

        return s.renameTo(d);
    }

    /**
     * Returns null when the permission check fails or no grantor digest exists. Callers then fall
     * back to their own attribute checks. Otherwise the part after persistentRoot is appended to
     * the path from RootCertManager.createNewPath.
     */
    private String getCredentialPath(String name, int mode) {
        String resultPath = null;
        try {
            AccessController.checkPermission(new PersistentStoragePermission(name, mode));

            if (name.startsWith(persistentRoot)) {
                final CoreAppId id = CoreAppContext.getContext().getCoreAppId();
                String digest = RootCertManager.getGrantorDigest(id, name.substring(persistentRoot.length()));
                if (digest != null) {
                    resultPath = RootCertManager.createNewPath(digest)
                                 + name.substring(persistentRoot.length());
                }
            }
        } catch (AccessControlException ace) {
            // don't throw exception here
        }

        return resultPath;
    }

    private boolean isPrivilegedContext() {
        boolean result = false;
        try {
            // Only a caller with AllPermission counts as privileged and skips every attribute
            // check.
            AccessController.checkPermission(new AllPermission());
            result = true;
        } catch (AccessControlException e) {
        }
        return result;
    }

    /*
     * This method determines whether the current Xlet has the access to a target path.
     *   - A null target is allowed.
     *   - For read access, the parent path has to be readable as well.
     *   - If attribute for target path does not exist, returns true.
     *   - Otherwise the attributes of the target decide.
     */
    private static boolean canAccess(String target, int mode) {
        // getParent returns null just below the root, so the ancestor walk stops here with
        // success.
        if (target == null) {
            return true;
        }

        if (mode == 4) {
            // Read checks recurse through canReadPath into canAccess for each parent, so every
            // ancestor down to the level below the root must allow reading or have no attributes.
            if (!(canReadPath(getParent(target)))) {
                return false;
            }
        }

        PSAttributes a = PSAttributes.getAttributes(target);
        if (a == null) {
            return true;
        } else {
            return a.canAccess(CoreAppContext.getContext().getCoreAppId(), mode);
        }
    }

    /*
     * This method determines whether the specified Xlet have permission to
     * read the path passed as parameter.
     *  - If there is no attribute available for the path passed, returns "true". This
     *    means any application could have read permission to this path.
     *  - If attribute is available, it check again "r" attribute against current Xlet. 
     */
    private static boolean canReadPath(String path) {
        if (path == null) {
            return true;
        }

        if (!(canAccess(path, 4))) {
            return false;
        }

        return true;
    }

    /*
     * Given a String for absolute path, get the String for parent path
     * (characters before the last '/'), or null if that would not lie
     * below the persistent root.
     */
    private static String getParent(String absPath) {
        int lastIdx = absPath.lastIndexOf('/');

        // With root "/OS/persistent" (length 14), "/OS/persistent/a/b" has its last slash at 16
        // and gives "/OS/persistent/a". "/OS/persistent/a" has its last slash at 14 and gives
        // null.
        if (persistentRoot.length() >= lastIdx) {
            return null;
        }

        return absPath.substring(0, lastIdx);
    }
}
