package com.draratro.mhpstack.mhpsupport.appsupport;

import java.util.Vector;

/**
 * An object of the stack that must be told when an application is destroyed. registerCleanup()
 * asks for every application's destruction; registerCleanup(appKey) for that one application's,
 * after which the object is dropped.
 */
public abstract class AppObject {
    private static final int ALL_APPS = -1;
    private static Vector registered = new Vector();

    private int appKey = ALL_APPS;

    public void registerCleanup() {
        registerCleanup(ALL_APPS);
    }

    public void registerCleanup(int appKey) {
        this.appKey = appKey;
        if (!registered.contains(this)) {
            registered.addElement(this);
        }
    }

    public void unRegisterCleanup() {
        registered.removeElement(this);
    }

    public abstract void cleanup(int appKey);

    /**
     * Called once an application is destroyed: runs the cleanup of every object registered for
     * all applications or for this one.
     */
    public static void cleanupApp(int appKey) {
        Object[] objects = registered.toArray();
        for (int i = 0; i < objects.length; i++) {
            AppObject obj = (AppObject)objects[i];
            if (obj.appKey == appKey) {
                obj.unRegisterCleanup();
            } else if (obj.appKey != ALL_APPS) {
                continue;
            }
            try {
                obj.cleanup(appKey);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
