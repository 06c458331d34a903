/*
 * Keeps static tables of named Remote objects that xlets bind, look up, list and unbind, keyed by
 * a registry path carrying the binder's app key, org id, app id and name, and tagged with whether
 * the binder was signed. A lookup from the binding app returns the bound object itself, after its
 * Remote interfaces are checked. A lookup from another app returns a generated proxy built across
 * the two apps' IXC class loaders. A second table maps weak references to each handed-out proxy
 * onto the non-proxy object behind it, so a proxy of the caller's own bound object resolves back
 * to that object. Removing a binding, by unbind or by the cleanup hook registered in the static
 * initializer, also drops the proxy entries for the removed object.
 */
package org.dvb.io.ixc;

import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.gemstack.core.CoreAppState;
import com.draratro.gemstack.core.CoreIxcClassLoader;
import com.draratro.gemstack.org.dvb.io.ixc.IxcProxy;
import com.draratro.gemstack.org.dvb.io.ixc.IxcProxyBuilder;
import com.draratro.mhpstack.mhpsupport.appsupport.AppObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.tv.xlet.XletContext;

public class IxcRegistry {
    /**
     * Maps each IxcRegistryPath to the LocalizedObject holding the bound Remote and the binder's
     * signed flag. Lock it before walking its keys. Code that holds both locks takes this one
     * first and proxyRegistry second, as getOriginalObject and RegistryCleanup do.
     */
    private static Hashtable m_objRegistry = new Hashtable();
    /**
     * Keys are weak references to proxies returned by lookup, and values are the non-proxy object
     * each proxy stands for. A cleared reference lets its proxy be collected, and
     * searchProxyRegistry prunes such entries.
     */
    private static Hashtable proxyRegistry = new Hashtable();
    static {
        // The instance exists only so its constructor registers the cleanup hook, once, when the
        // class is initialised.
        new IxcRegistry();
    }

    private IxcRegistry() {
        new RegistryCleanup().registerCleanup();
    }

    /**
     * A null context, or one whose ids cannot be parsed, gives a null app id, and the caller then
     * counts as unsigned when visibility is checked.
     */
    public static Remote lookup(XletContext xc, String path) throws NotBoundException, RemoteException {
        if (path != null) {
            CoreAppId appid = getAppId(xc);
            boolean signed  = getIsSigned(appid);
            IxcRegistryPath registryPath = new IxcRegistryPath(path);
            // An unknown name, an entry hidden from the caller's signing level and an entry with a
            // null object all raise the same NotBoundException, so the caller cannot tell them
            // apart.
            LocalizedObject obj = (LocalizedObject)m_objRegistry.get(registryPath);
            if (obj == null) {
                throw new NotBoundException("Unable to find " + path);
            }
            if (obj.isVisible(signed)) {
                Remote remoteObj = obj.getObject();
                if (remoteObj == null) {
                    throw new NotBoundException("Unable to find " + path);
                }
                // Non-null when the caller has the same org and app id as the path, or when
                // remoteObj is a proxy of an object the caller has bound itself; otherwise a new
                // proxy is built below.
                Remote proxyObj = getOriginalObject(appid, registryPath, remoteObj);
                if (proxyObj == null) {
                    CoreAppContext lookupContext = CoreAppContext.getContext();
                    CoreIxcClassLoader lookupClassLoader = lookupContext.getIxcClassLoader();
                    // The proxy class is generated for the caller's IXC class loader, and the
                    // instance also gets the loader of the context owning remoteObj, so calls can
                    // cross between the two apps.
                    Class proxyclazz = IxcProxyBuilder.getProxyClass(remoteObj.getClass(), lookupClassLoader);
                    CoreAppContext remoteObjctx = CoreAppContext.getContext(remoteObj);
                    CoreIxcClassLoader remoteObjClassLoader = remoteObjctx.getIxcClassLoader();
                    proxyObj = (Remote)IxcProxy.instanciateProxyClass(proxyclazz, lookupClassLoader, remoteObjClassLoader, remoteObj);

                    if (proxyObj == null) {
                        throw new RemoteException("Could not instantiate a proxy");
                    }
                    // If remoteObj is itself a recorded proxy, the new proxy is mapped to the
                    // object behind it. Example: A binds X, and B looks it up and gets P1, mapped
                    // to X. If B binds P1 and C looks it up, C's P2 is mapped to X too, provided
                    // searchProxyRegistry matches P1.
                    Object proxyInstance = searchProxyRegistry(remoteObj);
                    if (proxyInstance == null) {
                        proxyInstance = remoteObj;
                    }
                    // WeakReference compares by identity, so every lookup adds its own entry.
                    WeakReference wref = new WeakReference(proxyObj);
                    proxyRegistry.put(wref, proxyInstance);
                } else {
                    try {
                        // Only this path checks the object's Remote interfaces; a failure is
                        // printed and then rethrown to the caller.
                        verifyRemoteObject(remoteObj);
                    } catch (RemoteException rexc) {
                        rexc.printStackTrace();
                        throw rexc;
                    }
                }
                return proxyObj;
            } else {
                // not visible to the signature level of the xlet
                throw new NotBoundException("Unable to find " + path);
            }
        } else {
            throw new NullPointerException("path is null");
        }
    }

    public static void bind(XletContext xc, String path, Remote obj) throws java.rmi.AlreadyBoundException {
        commonbind(xc, path, obj, false);
    }

    public static void unbind(XletContext xc, String path) throws NotBoundException {
        if (path == null) throw new NullPointerException("name is null");
        if (xc == null) throw new NullPointerException("xc is null");
        CoreAppId appid = getAppId(xc);
       // A missing context id makes unbind return silently rather than throw.
       if (appid == null) {
            // error
            return;
        }
        // This key is built with app key -1, while commonbind stores the calling thread's app key,
        // so whether the binding is found depends on how IxcRegistryPath compares keys.
        IxcRegistryPath registeredPath = new IxcRegistryPath(-1,appid.getOID(), appid.getAID(), path);
        // This must run before the removal below, because removeProxyMap finds the bound object
        // through m_objRegistry.
        removeProxyMap(registeredPath);
        if (m_objRegistry.remove(registeredPath) == null) {
            throw new NotBoundException();
        }
    }

    /**
     * AlreadyBoundException cannot arise here, because commonbind throws it only when rebind is
     * false.
     */
    public static void rebind(XletContext xc, String path, Remote obj) {
        try {
            commonbind(xc, path, obj, true);
        } catch (java.rmi.AlreadyBoundException rmiexc) {
            // unreachable
        }
    }

    public static String[] list(XletContext xc) {
        CoreAppId appid = getAppId(xc);
        // With a null or unreadable context, only the entries visible to unsigned apps are listed.
        boolean signed = getIsSigned(appid);
        String[] result = null;
        synchronized(m_objRegistry) {
            // The array is sized for every entry and trimmed after filtering. For example, 3
            // bindings of which 2 are visible give tmp a length of 3 and the result a length of 2.
            String[] tmp = new String[m_objRegistry.size()];
            int j = 0;

            for(Enumeration e = m_objRegistry.keys(); e.hasMoreElements();) {
                IxcRegistryPath registeredPath = (IxcRegistryPath)e.nextElement();
               LocalizedObject msgObj = (LocalizedObject)m_objRegistry.get(registeredPath);
                if (msgObj.isVisible(signed)) {
                    tmp[j++] = registeredPath.getPath();
                }
            }
            result = new String[j];
            System.arraycopy(tmp, 0, result, 0, j);
        }
        return result;
    }

    private static void commonbind(XletContext xc, String path, Remote obj, boolean rebind)
                      throws AlreadyBoundException {
        if (path == null) throw new NullPointerException("name is null");
        else if (obj == null) throw new NullPointerException("obj is null");
        else if (xc == null) throw new NullPointerException("xc is null");

        // The app key comes from the calling thread's context, not from xc, while the org and app
        // ids come from xc's properties.
        int appKey = CoreAppContext.getContext().getAppKey();
        CoreAppId appid = getAppId(xc);
        // An unreadable app id, or an app already in the DESTROYING state (checked just below),
        // makes bind return with neither a binding nor an error.
        if (appid == null) {
            // error
           return;
        }
        // dont proceed with binding in this application state
        if (CoreAppState.getState(appid) == CoreAppState.DESTROYING)
            return;

        IxcRegistryPath registerPath = new IxcRegistryPath(appKey, appid.getOID(), appid.getAID(), path);
        synchronized(m_objRegistry) {
            if (m_objRegistry.containsKey(registerPath)) {
                // A rebind swaps the object inside the existing LocalizedObject and does not
                // recompute the signed flag recorded at the first bind.
                if (rebind == true) {
                    LocalizedObject msgObj = (LocalizedObject)m_objRegistry.get(registerPath);
                    msgObj.setObject(obj);
                } else {
                    throw new AlreadyBoundException(path);
                }
            } else {
                m_objRegistry.put(registerPath, buildLocalizedObject(appid, obj));
            }
        }
    }

    /**
     * Both ids are read as hexadecimal. The org id is parsed as a long and then cast, so
     * "ffffffff" gives 4294967295 and then -1 instead of failing, while the app id must fit a
     * signed int. A missing property reaches the parser as null and throws NumberFormatException,
     * which yields null.
     */
    private static CoreAppId getAppId(XletContext xc) {
        if (xc == null) {
            return null;
        }
        String orgid = (String)xc.getXletProperty("dvb.org.id");
        String appid = (String)xc.getXletProperty("dvb.app.id");

        int oid, aid;
        try {
            oid = (int) Long.parseLong(orgid, 16);
            aid = Integer.parseInt(appid, 16);
        } catch (NumberFormatException nex) {
            // error
            return null;
        }
        return new CoreAppId(oid, aid);
    }


    //
    // helper methods
    //

    private static LocalizedObject buildLocalizedObject(CoreAppId appid, Remote object)
    throws IllegalArgumentException {
        boolean signed  = getIsSigned(appid);
        return new LocalizedObject(object, signed);
    }

    private static boolean getIsSigned(CoreAppId appid) {
        boolean signed  = false;
        if (appid != null) {
            if (appid.isSigned()) {
                signed  = true;
            }
        }
        return signed ;
    }

    /**
     * Example: A binds X, and B looks it up and gets proxy P, recorded against X. If B binds P and
     * A looks up that name, searchProxyRegistry maps P to X, and X is A's own binding, so A gets X
     * back instead of a proxy of a proxy. Only org and app ids are compared; the app key is not.
     */
    private static Remote getOriginalObject(CoreAppId appid, IxcRegistryPath ixcPath, Object remoteObj)
    throws IllegalArgumentException {
        remoteObj.getClass().getName();
        if (ixcPath.getAID() == appid.getAID() && ixcPath.getOID() == appid.getOID() ) {
            return (Remote)remoteObj;
        } else {
            // look to see if we have an instance in our registry
            synchronized(m_objRegistry) {
                for(Enumeration e = m_objRegistry.keys(); e.hasMoreElements();) {
                    IxcRegistryPath registeredPath = (IxcRegistryPath)e.nextElement();
                    if (registeredPath.getAID() == appid.getAID() && registeredPath.getOID() == appid.getOID() ) {
                         LocalizedObject msgObj  = (LocalizedObject)m_objRegistry.get(registeredPath);
                         Object proxyInstance = searchProxyRegistry(remoteObj);
                         if (msgObj.getObject() == proxyInstance) {
                            return (Remote)proxyInstance;
                         }
                    }
                }
            }
            // not found
            return null;
        }
    }

    private static void verifyRemoteObject(Object remoteob) throws RemoteException {
        // getInterfaces lists only the interfaces the object's own class declares, not those of
        // its superclasses. Each of them that extends Remote is checked.
        Class[] interfaces = remoteob.getClass().getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class remoteClazz = (java.rmi.Remote.class);
            if (remoteClazz.isAssignableFrom(interfaces[i])) {
                verifyRemoteInterface(interfaces[i]);
            }
        }
    }

    /**
     * Every method, including those inherited through getMethods, must declare
     * java.rmi.RemoteException by exact name, so declaring only IOException or Exception fails.
     * Parameters must be Remote interfaces, Serializable or primitive, and return types the same
     * or void. Example: String getName() throws RemoteException passes, but Object get() throws
     * RemoteException fails because Object is not Serializable.
     */
    private static void verifyRemoteInterface(Class iface) throws RemoteException {
        Method[] methods = iface.getMethods();
        for (int i = 0; i < methods.length; i++) {
            boolean isRemote = false;
            Class[] exceptions = methods[i].getExceptionTypes();
            for (int j = 0; j < exceptions.length; j++) {
                if (exceptions[j].getName().equals("java.rmi.RemoteException")) {
                    isRemote = true;
                }
            }
            if (!isRemote) {
                // invalid
                throw new RemoteException(methods[i] + " doesn't throw java.rmi.RemoteExcpetion");
            }
            Class[] params = methods[i].getParameterTypes();
            for (int j = 0; j < params.length; j++) {
                if (!((params[j].isInterface() && (java.rmi.Remote.class.isAssignableFrom(params[j])) ||
                   java.io.Serializable.class.isAssignableFrom(params[j])) || params[j].isPrimitive())) {
                    // invalid
                    throw new RemoteException(methods[i] +
                                              ": " + params[j] + " is not a valid remote method parameter type");
                }
            }
            Class retType = methods[i].getReturnType();
            if (!((retType.isInterface() && java.rmi.Remote.class.isAssignableFrom(retType)) ||
                java.io.Serializable.class.isAssignableFrom(retType) || retType.isPrimitive() ||
                retType.getName().equals("void"))) {
                // invalid
                throw new RemoteException(methods[i] +
                                          ": " + retType + " is not a valid remote method return type");
            }
        }
    }
    /**
     * Given a proxy that lookup recorded, this returns the object behind it; for anything else, or
     * null, it returns null. Matching uses equals on the proxy, not identity, and cleared
     * references met during the scan are removed.
     */
    private static Object searchProxyRegistry(Object instance) {

        if (instance != null) {
            synchronized(proxyRegistry) {
                for (Enumeration e = proxyRegistry.keys(); e.hasMoreElements();) {
                    WeakReference wref = (WeakReference)e.nextElement();
                    Object refObject = wref.get();
                    if (refObject == null) {
                        //cleanup registry
                        proxyRegistry.remove(wref);
                        continue;
                    }

                    if (refObject.equals(instance)) {
                        return proxyRegistry.get(wref);
                    }
                }
            }
        }
        return null;
    }

    // remove the proxy entries that map to a registered object
    private static void removeProxyMap(IxcRegistryPath path) {
        // This drops each proxy entry whose recorded object is identical to the bound object, and
        // does nothing for an unbound path.
        LocalizedObject msgObj = (LocalizedObject)m_objRegistry.get(path);
        if (msgObj != null) {
            synchronized(proxyRegistry) {
                for (Enumeration e = proxyRegistry.keys(); e.hasMoreElements();) {
                    Object refObject = e.nextElement();
                    Object proxyInstance = proxyRegistry.get(refObject);
                    if (proxyInstance == msgObj.getObject()) {
                        proxyRegistry.remove(refObject);
                    }
                }
            }
        }
    }

    private class RegistryCleanup extends AppObject {
        /**
         * Removes every binding whose path carries the given app key, dropping its proxy entries
         * first while the binding still exists.
         */
        public void cleanup(int appKey) {
            synchronized(m_objRegistry) {
                for (Enumeration en = m_objRegistry.keys(); en.hasMoreElements(); ) {
                    IxcRegistryPath registeredPath = (IxcRegistryPath)en.nextElement();
                    if (registeredPath.getAppKey() == appKey) {
                        removeProxyMap(registeredPath);
                        m_objRegistry.remove(registeredPath);
                    }
                }
            }
        }
    }
}
