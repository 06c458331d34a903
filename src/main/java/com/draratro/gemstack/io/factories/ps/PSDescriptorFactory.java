package com.draratro.gemstack.io.factories.ps;

import com.oracle.orbis.io.BDJFileInputStreamProxy;
import com.oracle.orbis.io.BDJFileOutputStreamProxy;
import com.oracle.orbis.io.BDJFileProxy;
import com.oracle.orbis.io.BDJRandomAccessFileProxy;
import com.oracle.orbis.util.zip.BDJZipFileProxy;
import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.gemstack.io.factories.ComponentDescriptorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.PrivilegedAction;
import java.util.zip.ZipFile;

public class PSDescriptorFactory implements ComponentDescriptorFactory {

    private static String persistentRoot;
    private static String tempDir;

    PSDescriptorFactory() {
        persistentRoot = System.getProperty("dvb.persistent.root", "/OS/persistent");

        tempDir = System.getProperty("java.io.tmpdir");
    }


    public boolean handles(int type, String name) {

        if (name != null) {
            name = normalizePath(name);
        }

        if ((tempDir != null) && (name != null) && (name.startsWith(tempDir))) {
            return false;
        }

        persistentRoot = (String)
                AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("dvb.persistent.root", "/OS/persistent");
                }
            });

        return (name != null ? name.startsWith(persistentRoot) : false);
    }

    public BDJFileInputStreamProxy getInputStreamDescriptor(int type, String name)
        throws FileNotFoundException {

        name = normalizePath(name);
        String fn = getCredentialPath(name, 1);
        if (fn != null) {
            return new PSFileInputStream(fn);
        }

        if ((isPrivilegedContext() == false) && (canReadFile(name) == false)) {
            throw new AccessControlException("can't read " + name);
        }

        return new PSFileInputStream(name);
    }

    public BDJFileOutputStreamProxy getOutputStreamDescriptor(int type,
                                                              String name,
                                                              boolean append)
        throws FileNotFoundException {

        name = normalizePath(name);
        String fn = getCredentialPath(name, 2);
        if (fn != null) {
            if (isPrivilegedContext() == false) {
                final CoreAppId id = CoreAppContext.getContext().getCoreAppId();
                PSAttributes a = PSAttributes.getAttributes(fn);
                if (a == null) {
                    PSAttributes.createDefaultAttributes(fn, id);
                }
            }
            return new PSFileOutputStream(fn, append);
        }

        if ((isPrivilegedContext() == false) && (canWriteFile(name) == false)) {
            throw new AccessControlException("can't write " + name);
        }

        return new PSFileOutputStream(name, append);
    }

    public BDJRandomAccessFileProxy getRandomAccessDescriptor(int type,
                                                              String name,
                                                              String mode)
        throws FileNotFoundException {

        name = normalizePath(name);
        String fn = null;
        if (mode.equals("r")) {
            // Read only access
            fn = getCredentialPath(name, 1);
            if (fn != null) {
                return new PSRandomAccessFile(fn, mode);
            }
        } else {
            // Writable access
            fn = getCredentialPath(name, 3);
            if (fn != null) {
                if (isPrivilegedContext() == false) {
                    final CoreAppId id = CoreAppContext.getContext().getCoreAppId();
                    PSAttributes a = PSAttributes.getAttributes(fn);
                    if (a == null) {
                        PSAttributes.createDefaultAttributes(fn, id);
                    }
                }
                return new PSRandomAccessFile(fn, mode);
            }
        }

        if (mode.equals("r")) {
            if ((isPrivilegedContext() == false) && (canReadFile(name) == false)) {
                throw new AccessControlException("can't read " + name);
            }
        } else {
            if ((isPrivilegedContext() == false) && (canReadWriteFile(name) == false)) {
                throw new AccessControlException("can't read/write " + name);
            }
        }

        return new PSRandomAccessFile(name, mode);
    }

    public BDJZipFileProxy getZipFileDescriptor(int type, String name, int mode)
        throws IOException {

        name = normalizePath(name);
        String fn = null;
        if (mode == ZipFile.OPEN_READ) {
            // Read only access
            fn = getCredentialPath(name, 1);
            if (fn != null) {
                return new PSZipFile(fn, mode);
            }
        } else {
            // Writable access
            fn = getCredentialPath(name, 3);
            if (fn != null) {
                if (isPrivilegedContext() == false) {
                    final CoreAppId id = CoreAppContext.getContext().getCoreAppId();
                    PSAttributes a = PSAttributes.getAttributes(fn);
                    if (a == null) {
                        PSAttributes.createDefaultAttributes(fn, id);
                    }
                }
                return new PSZipFile(fn, mode);
            }
        }

        if (mode == ZipFile.OPEN_READ) {
            if ((isPrivilegedContext() == false) && (canReadFile(name) == false)) {
                throw new AccessControlException("can't read " + name);
            }
        } else {
            if ((isPrivilegedContext() == false) && (canReadWriteFile(name) == false)) {
                throw new AccessControlException("can't read/write " + name);
            }
        }

        return new PSZipFile(name, mode);
    }

    public BDJFileProxy getFileDescriptor(int type, String name) {
        return new PSFile(name);
    }

    private static String normalizePath(String name) {
        if (name.indexOf("/.") == -1) {
            return name;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int len = name.length();
        while (start <= len) {
            int end = name.indexOf('/', start);
            if (end == -1) {
                end = len;
            }
            String seg = name.substring(start, end);
            if (seg.equals("..")) {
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
            AccessController.checkPermission(new AllPermission());
            result = true;
        } catch (AccessControlException e) {
        }
        return result;
    }

    /*
     * This method determines whether the current Xlet has the access to the
     * parent directory of a path.
     *   - A path without separator is rejected.
     *   - Directly under the root directory, only read access is allowed.
     *   - Otherwise the attributes of the parent must exist and grant the access.
     */
    private static boolean checkParent(CoreAppId id, String path, int mode) {
        int index = path.lastIndexOf(File.separatorChar);
        if (index == -1) {
            return false;
        }

        if (index == 0) {
            // if path is in the root directory, only read (4) is allowed
            return (mode == 4) ? true : false;
        }

        // To check Parent's Access Key, we should check attr of Parent.
        PSAttributes a = PSAttributes.getAttributes(path.substring(0, index));
        if ((a == null) || (a.canAccess(id, mode) == false)) {
            return false;
        }
        return true;
    }

    /*
     * This method determines whether the Xlet has permission to
     * read the path passed as parameter.
     *  - With "checkParent" method (with "r" bit), we get the result whether Xlet has
     *    an access to parent directory.
     *  - If there is no attribute available for the path passed, returns "true". This
     *    means any application could have read permission to this path.
     *  - If attribute is available, it check again "r" attribute against current Xlet. 
     */
    private static boolean canReadFile(String path) {

        final CoreAppId id = CoreAppContext.getContext().getCoreAppId();

        if (!(checkParent(id, path, 4))) {
            return false;
        }

        PSAttributes a = PSAttributes.getAttributes(path);
        if (a == null) {
            return true;
        } else {
            return a.canAccess(id, 4);
        }
    }

    /*
     * This method determines whether the Xlet has permission to write
     * a file/directory to a target path passed by parameter.
     * - With "checkParent" method (with "w" bit), we get the result whether Xlet
     *   has an access to the Parent directory with write privilege.
     * - If attribute is not available for the available path, request from
     *   Xlet is the first try to create the file/directory. Therefore, we create
     *   attribute for a file in this method and it returns "true".
     */
    private static boolean canWriteFile(String path) {

        final CoreAppId id = CoreAppContext.getContext().getCoreAppId();

        if (!(checkParent(id, path, 2))) {
            return false;
        }

        PSAttributes a = PSAttributes.getAttributes(path);
        if (a == null) {
            PSAttributes.createDefaultAttributes(path, id);
            return true;
        } else {
            return a.canAccess(id, 2);
        }
    }

    /*
     * This method determines whether the Xlet has permission to read/write
     * a file/directory to a target path passed by parameter.
     * - With "checkParent" method (with "r/w" bit), we get the result whether Xlet
     *   has an access to the Parent directory with read/write privilege.
     * - If attribute is not available for the available path, request from
     *   Xlet is the first try to create the file/directory. Therefore, we create
     *   attribute for a file in this method and it returns "true".
     */
    private static boolean canReadWriteFile(String path) {

        final CoreAppId id = CoreAppContext.getContext().getCoreAppId();

        if (!(checkParent(id, path, 6))) {
            return false;
        }

        PSAttributes a = PSAttributes.getAttributes(path);
        if (a == null) {
            PSAttributes.createDefaultAttributes(path, id);
            return true;
        } else {
            return a.canAccess(id, 6);
        }
    }

    public String toString() {
        return new StringBuffer()
            .append("<PSDescriptorFactory(")
            .append(persistentRoot)
            .append(")>")
            .toString();
    }
}
