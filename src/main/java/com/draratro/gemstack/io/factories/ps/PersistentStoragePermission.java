package com.draratro.gemstack.io.factories.ps;

import java.security.Permission;

/**
 * Access to a persistent storage path granted by a credential. The path may end in "/-" (every
 * path below) or "/*" (every path directly inside), as FilePermission reads them; the mode is a
 * bit set, 1 read and 2 write, and every bit asked must be held.
 */
public final class PersistentStoragePermission extends Permission {
    private int mode;

    public PersistentStoragePermission(String path, int mode) {
        super(path);
        this.mode = mode;
    }

    public boolean implies(Permission p) {
        if (!(p instanceof PersistentStoragePermission)) {
            return false;
        }
        PersistentStoragePermission other = (PersistentStoragePermission)p;
        return ((mode & other.mode) == other.mode) && covers(other.getName());
    }

    private boolean covers(String target) {
        String path = getName();
        if (path.equals("-") || path.endsWith("/-") || path.equals("*") || path.endsWith("/*")) {
            String dir = path.substring(0, path.length() - 1);
            if (!target.startsWith(dir) || target.length() == dir.length()) {
                return false;
            }
            String rest = target.substring(dir.length());
            return path.endsWith("-") || (rest.indexOf('/') == -1 && !rest.equals("-"));
        }
        return path.equals(target);
    }

    public boolean equals(Object obj) {
        return (obj instanceof PersistentStoragePermission)
            && getName().equals(((PersistentStoragePermission)obj).getName())
            && mode == ((PersistentStoragePermission)obj).mode;
    }

    public int hashCode() {
        return getName().hashCode() ^ mode;
    }

    public String getActions() {
        return Integer.toString(mode);
    }
}
