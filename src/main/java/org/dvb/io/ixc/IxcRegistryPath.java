package org.dvb.io.ixc;

/**
 * A key of the IXC registry: the path "/<org id hex>/<app id hex>/<name>" and the app key of the
 * binder. Two paths are equal, with one hash, when org id, app id and name are equal, whatever
 * the app key. A malformed looked-up path has no name and equals no path.
 */
class IxcRegistryPath {
    private int appKey = -1;
    private int oid;
    private int aid;
    private String name;

    /**
     * Parses a looked-up path, for example "/1a/4001/service".
     */
    IxcRegistryPath(String path) {
        int i = path.indexOf('/', 1);
        int j = (i < 0) ? -1 : path.indexOf('/', i + 1);
        if (!path.startsWith("/") || j < 0 || j == path.length() - 1) {
            return;
        }
        try {
            oid = (int)Long.parseLong(path.substring(1, i), 16);
            aid = Integer.parseInt(path.substring(i + 1, j), 16);
        } catch (NumberFormatException e) {
            return;
        }
        name = path.substring(j + 1);
    }

    IxcRegistryPath(int appKey, int oid, int aid, String name) {
        this.appKey = appKey;
        this.oid = oid;
        this.aid = aid;
        this.name = name;
    }

    int getOID() {
        return oid;
    }

    int getAID() {
        return aid;
    }

    int getAppKey() {
        return appKey;
    }

    /**
     * The full path as list() returns it, ids in lowercase hex.
     */
    String getPath() {
        return "/" + Integer.toHexString(oid) + "/" + Integer.toHexString(aid) + "/" + name;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IxcRegistryPath)) {
            return false;
        }
        IxcRegistryPath p = (IxcRegistryPath)o;
        return name != null && name.equals(p.name) && oid == p.oid && aid == p.aid;
    }

    public int hashCode() {
        return (name == null) ? 0 : name.hashCode() ^ oid ^ aid;
    }
}
