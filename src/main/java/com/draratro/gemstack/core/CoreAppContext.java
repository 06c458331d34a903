package com.draratro.gemstack.core;

import java.security.ProtectionDomain;
import java.util.Vector;

/**
 * One per running application: its id, app key, base path (the host path of its jar), its
 * class loader, protection domain and ThreadGroup. The system context has none of them and app
 * key 0.
 */
public class CoreAppContext {
    private static final CoreAppContext systemContext = new CoreAppContext(null, 0, null, null);
    private static Vector contexts = new Vector();

    private CoreAppId id;
    private int appKey;
    private String basePath;
    private ThreadGroup threadGroup;
    private CoreIxcClassLoader loader;
    private ProtectionDomain domain;
    int state = CoreAppState.RUNNING;

    public CoreAppContext(CoreAppId id, int appKey, String basePath, ThreadGroup threadGroup) {
        this.id = id;
        this.appKey = appKey;
        this.basePath = basePath;
        this.threadGroup = threadGroup;
    }

    /**
     * The context of the application whose ThreadGroup holds the current thread, else the
     * system context.
     */
    public static CoreAppContext getContext() {
        ThreadGroup current = Thread.currentThread().getThreadGroup();
        synchronized (contexts) {
            for (int i = 0; i < contexts.size(); i++) {
                CoreAppContext context = (CoreAppContext)contexts.elementAt(i);
                if (current != null && context.threadGroup.parentOf(current)) {
                    return context;
                }
            }
        }
        return systemContext;
    }

    /**
     * The context of the application whose class loader defined the object's class, else the
     * system context.
     */
    public static CoreAppContext getContext(Object obj) {
        ClassLoader objLoader = obj.getClass().getClassLoader();
        synchronized (contexts) {
            for (int i = 0; i < contexts.size(); i++) {
                CoreAppContext context = (CoreAppContext)contexts.elementAt(i);
                if (objLoader != null && objLoader == context.loader) {
                    return context;
                }
            }
        }
        return systemContext;
    }

    static CoreAppContext getContext(CoreAppId appId) {
        synchronized (contexts) {
            for (int i = 0; i < contexts.size(); i++) {
                CoreAppContext context = (CoreAppContext)contexts.elementAt(i);
                if (context.id.getOID() == appId.getOID() && context.id.getAID() == appId.getAID()) {
                    return context;
                }
            }
        }
        return null;
    }

    /**
     * The class loader of the current application, null for the system context.
     */
    public static ClassLoader getContextClassLoader() {
        return (ClassLoader)getContext().getIxcClassLoader();
    }

    /**
     * Makes the context known, so its threads and objects find it.
     */
    public static void add(CoreAppContext context) {
        contexts.addElement(context);
    }

    public static void remove(CoreAppContext context) {
        contexts.removeElement(context);
    }

    public CoreAppId getCoreAppId() {
        return id;
    }

    public int getAppKey() {
        return appKey;
    }

    public String getBasePath() {
        return basePath;
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    public CoreIxcClassLoader getIxcClassLoader() {
        return loader;
    }

    public void setIxcClassLoader(CoreIxcClassLoader loader) {
        this.loader = loader;
    }

    public ProtectionDomain getProtectionDomain() {
        return domain;
    }

    public void setProtectionDomain(ProtectionDomain domain) {
        this.domain = domain;
    }

    public String toString() {
        return "CoreAppContext[" + id + ", " + appKey + "]";
    }
}
