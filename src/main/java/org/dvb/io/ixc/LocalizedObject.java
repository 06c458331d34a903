package org.dvb.io.ixc;

import java.rmi.Remote;

/**
 * A bound object and whether a signed application bound it: an object a signed application
 * bound is visible only to signed applications.
 */
class LocalizedObject {
    private Remote object;
    private boolean signedBinder;

    LocalizedObject(Remote object, boolean signedBinder) {
        this.object = object;
        this.signedBinder = signedBinder;
    }

    synchronized Remote getObject() {
        return object;
    }

    synchronized void setObject(Remote object) {
        this.object = object;
    }

    boolean isVisible(boolean callerSigned) {
        return callerSigned || !signedBinder;
    }
}
