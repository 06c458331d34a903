package com.draratro.bdjstack.core;

import com.draratro.bdjstack.security.BdjPolicyImpl;
import com.draratro.bdjstack.security.ssl.BDSSLSocketFactory;
import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.gemstack.core.CoreAppState;
import com.draratro.gemstack.core.PDBuilder;
import com.draratro.gemstack.io.factories.FactoryRegistry;
import com.draratro.gemstack.io.factories.jar.JarDescriptorFactory;
import com.draratro.mhpstack.mhpsupport.appsupport.AppObject;

import java.net.URL;
import java.util.Hashtable;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

/**
 * Launches an xlet from a disc jar, <bluray.vfs.root>BDMV/JAR/<jarId>.jar, in an application
 * context of its own (ThreadGroup, XletClassLoader, protection domain, mounted jar), and
 * destroys it with every cleanup of the stack.
 */
public class XletLauncher {
    private static int lastAppKey = 0;
    /**
     * CoreAppContext to { Xlet, JarDescriptorFactory } of each running application.
     */
    private static Hashtable apps = new Hashtable();

    /**
     * Loads the initial class of the xlet, runs initXlet and startXlet on a thread of the
     * application and returns once startXlet has returned. Throws what loading or starting threw,
     * after undoing the launch.
     */
    public static CoreAppContext launch(String jarId, final String initialClass, final int oid, final int aid)
        throws Exception
    {
        int appKey;
        synchronized (apps) {
            appKey = ++lastAppKey;
        }
        String basePath = System.getProperty("bluray.vfs.root", "") + "BDMV/JAR/" + jarId + ".jar";
        CoreAppId id = new CoreAppId(oid, aid);
        final CoreAppContext ctx = new CoreAppContext(id, appKey, basePath,
                                                      new ThreadGroup("xlet-" + id));
        URL url = new URL("file:" + basePath);
        final XletClassLoader loader = new XletClassLoader(new URL[] { url }, id.isSigned());
        loader.setAppContext(ctx);
        ctx.setIxcClassLoader(loader);
        // Naming the app's jar as its BDJO jar lets the app read its own jar (its resources).
        ctx.setProtectionDomain(PDBuilder.get().build(url, id, "/" + jarId + ".jar", null));
        CoreAppContext.add(ctx);
        JarDescriptorFactory factory = new JarDescriptorFactory(jarId + ".jar", appKey, basePath);
        FactoryRegistry.add(factory);
        AppCacheManager.add(basePath);
        final Object[] app = { null, factory };
        apps.put(ctx, app);

        final XletContext xletContext = new XletContext() {
            public Object getXletProperty(String key) {
                if ("dvb.org.id".equals(key)) {
                    return Integer.toHexString(oid);
                } else if ("dvb.app.id".equals(key)) {
                    return Integer.toHexString(aid);
                }
                return null;
            }
        };
        Exception failure = runOnApp(ctx, new AppTask() {
            public void run() throws Exception {
                Xlet xlet = (Xlet)loader.loadClass(initialClass).newInstance();
                xlet.initXlet(xletContext);
                // Once initialized, the xlet is destroyed through destroyXlet, also when
                // startXlet fails.
                app[0] = xlet;
                xlet.startXlet();
            }
        });
        if (failure != null) {
            destroy(ctx);
            throw failure;
        }
        return ctx;
    }

    /**
     * Runs destroyXlet(true) on a thread of the application, marks it as being destroyed, runs
     * every cleanup for it and unmounts its jar.
     */
    public static void destroy(CoreAppContext ctx) {
        final Object[] app = (Object[])apps.remove(ctx);
        if (app == null) {
            return;
        }
        if (app[0] != null) {
            Exception failure = runOnApp(ctx, new AppTask() {
                public void run() throws Exception {
                    ((Xlet)app[0]).destroyXlet(true);
                }
            });
            if (failure != null) {
                failure.printStackTrace();
            }
        }
        CoreAppState.setState(ctx, CoreAppState.DESTROYING);
        XletClassLoader loader = (XletClassLoader)ctx.getIxcClassLoader();
        AppObject.cleanupApp(ctx.getAppKey());
        loader.cleanup();
        BdjPolicyImpl.cleanup(loader);
        BDSSLSocketFactory.cleanup(ctx);
        FactoryRegistry.remove((JarDescriptorFactory)app[1]);
        AppCacheManager.remove(ctx.getBasePath());
        CoreAppContext.remove(ctx);
    }

    private interface AppTask {
        void run() throws Exception;
    }

    /**
     * Runs the action on a new thread of the application's ThreadGroup and waits for it; returns
     * what it threw, wrapped when it is not an Exception.
     */
    private static Exception runOnApp(CoreAppContext ctx, final AppTask action) {
        final Exception[] failure = { null };
        Thread t = new Thread(ctx.getThreadGroup(), new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    failure[0] = e;
                } catch (Throwable e) {
                    failure[0] = new Exception(e.toString(), e);
                }
            }
        }, "xlet-" + ctx.getCoreAppId());
        t.setContextClassLoader((ClassLoader)ctx.getIxcClassLoader());
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            return e;
        }
        return failure[0];
    }
}
