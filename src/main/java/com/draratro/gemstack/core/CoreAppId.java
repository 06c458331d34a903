package com.draratro.gemstack.core;

/**
 * Identifies an application by organization id and application id. An application id in
 * 0x4000-0x7fff marks a signed application, as MHP and BD-J define it.
 */
public class CoreAppId {
    private int oid;
    private int aid;

    public CoreAppId(int oid, int aid) {
        this.oid = oid;
        this.aid = aid;
    }

    public int getOID() {
        return oid;
    }

    public int getAID() {
        return aid;
    }

    public boolean isSigned() {
        return aid >= 0x4000 && aid <= 0x7fff;
    }

    /**
     * Both ids in lowercase hex, for example "1.4001".
     */
    public String toString() {
        return Integer.toHexString(oid) + "." + Integer.toHexString(aid);
    }
}
