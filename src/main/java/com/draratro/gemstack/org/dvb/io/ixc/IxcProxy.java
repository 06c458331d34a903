package com.draratro.gemstack.org.dvb.io.ixc;

import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreIxcClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.WeakHashMap;

/**
 * The far end of an IXC proxy: runs each call on the remote object on a new thread of the
 * remote application (not its ThreadManager worker, so a call back into the calling application
 * from its own worker cannot deadlock), copies Serializable arguments and results by
 * serialization into the other application's loader, passes Remote ones as proxies and
 * primitives as they are. Any failure reaches the caller as a RemoteException.
 */
public class IxcProxy {
    /** Each proxy instance and its IxcProxy; weak, so a dropped proxy goes. */
    private static WeakHashMap proxies = new WeakHashMap();

    private CoreIxcClassLoader lookupLoader;
    private CoreIxcClassLoader remoteLoader;
    private Remote remoteObj;

    private IxcProxy(CoreIxcClassLoader lookupLoader, CoreIxcClassLoader remoteLoader, Remote remoteObj) {
        this.lookupLoader = lookupLoader;
        this.remoteLoader = remoteLoader;
        this.remoteObj = remoteObj;
    }

    /**
     * Makes a proxy of proxyClass (from IxcProxyBuilder) whose calls reach remoteObj.
     */
    public static Object instanciateProxyClass(Class proxyClass, CoreIxcClassLoader lookupLoader,
                                               CoreIxcClassLoader remoteLoader, Remote remoteObj)
            throws RemoteException {
        try {
            Object proxy = proxyClass.newInstance();
            synchronized (proxies) {
                proxies.put(proxy, new IxcProxy(lookupLoader, remoteLoader, remoteObj));
            }
            return proxy;
        } catch (Exception e) {
            throw new RemoteException("cannot instantiate " + proxyClass, e);
        }
    }

    /**
     * Called by every method of a proxy class with the method's key (name and descriptor).
     */
    public static Object invoke(Object proxy, final String key, final Object[] args) throws Exception {
        final IxcProxy h;
        synchronized (proxies) {
            h = (IxcProxy)proxies.get(proxy);
        }
        final Object[] out = new Object[2];
        final Runnable call = new Runnable() {
            public void run() {
                try {
                    try {
                        Method m = h.find(key);
                        Class[] types = m.getParameterTypes();
                        for (int i = 0; i < args.length; i++) {
                            if (!types[i].isPrimitive()) {
                                args[i] = copy(args[i], h.remoteLoader);
                            }
                        }
                        Object result = m.invoke(h.remoteObj, args);
                        out[0] = m.getReturnType().isPrimitive() ? result : copy(result, h.lookupLoader);
                    } catch (InvocationTargetException e) {
                        // A checked exception the method declares reaches the caller as it is.
                        Object t = copy(e.getCause(), h.lookupLoader);
                        out[1] = (t instanceof Exception && !(t instanceof RuntimeException))
                            ? t : new RemoteException("remote method failed", (Throwable)t);
                    }
                } catch (Throwable t) {
                    out[1] = new RemoteException("IXC call failed", t);
                }
            }
        };
        final CoreAppContext remoteContext = CoreAppContext.getContext(h.remoteObj);
        Thread t = (Thread)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Thread t = new Thread(remoteContext.getThreadGroup(), call, "IXC " + key);
                t.setContextClassLoader((ClassLoader)h.remoteLoader);
                t.start();
                return t;
            }
        });
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new RemoteException("IXC call interrupted", e);
        }
        if (out[1] != null) {
            throw (Exception)out[1];
        }
        return out[0];
    }

    private Method find(String key) throws RemoteException {
        Class[] ifaces = IxcProxyBuilder.remoteInterfaces(remoteObj.getClass(), remoteObj.getClass().getClassLoader());
        for (int i = 0; i < ifaces.length; i++) {
            Method[] methods = ifaces[i].getMethods();
            for (int j = 0; j < methods.length; j++) {
                if (IxcProxyBuilder.key(methods[j]).equals(key)) {
                    return methods[j];
                }
            }
        }
        throw new RemoteException("no remote method " + key);
    }

    /**
     * A Remote object as a proxy in loader to (or the object itself when it lives there), any
     * other object copied by serialization into loader to.
     */
    static Object copy(Object obj, final CoreIxcClassLoader to) throws Exception {
        if (obj instanceof Remote) {
            Remote remote = (Remote)obj;
            synchronized (proxies) {
                IxcProxy h = (IxcProxy)proxies.get(obj);
                if (h != null) {
                    remote = h.remoteObj;
                }
            }
            CoreIxcClassLoader from = CoreAppContext.getContext(remote).getIxcClassLoader();
            if (from == to) {
                return remote;
            }
            return instanciateProxyClass(IxcProxyBuilder.getProxyClass(remote.getClass(), to), to, from, remote);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, (ClassLoader)to);
            }
        }.readObject();
    }
}
