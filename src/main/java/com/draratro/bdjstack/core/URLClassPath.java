package com.draratro.bdjstack.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A class loader class path.
 * The URLClassPath locates and opens resources from an arbitrary search path of URL's. This class path may be dynamically changed prior
 * to any resources being opened. 
 */
public class URLClassPath {

    /**
     * Jar files, verifiers and class loaders shared between instances, keyed by path.
     */
    private static Hashtable jarFileMap = new Hashtable();
    /**
     * The jar and verifier caches hold WeakReferences, so an entry can come back empty once
     * nothing else holds the object. classLoaderMap holds, per path, the set of class loaders
     * using that jar.
     */
    private static Hashtable verifierMap = new Hashtable();
    private static Hashtable classLoaderMap = new Hashtable();

    /**
     * URLs not yet opened. The top of the stack is opened next, so stack order is search order.
     */
    private Stack urls = new Stack();
    /**
     * loaders holds opened loaders in search order. lmap maps each URL already taken off the stack
     * to its loader, or to null for jars named in a JarIndex.
     */
    private ArrayList loaders = new ArrayList();
    private HashMap lmap = new HashMap();
    private boolean verify;
    private ClassLoader    loader;

    /** 
     * Creates a new URLClassPath constructor with URLs. 
     * 
     * @param urls a list of URLs that point to jar files or directories.
     * @param verify a boolean value to verify the signature of jar files.
     * @param loader the XletClassLoader instance
     */
    public URLClassPath(URL[] urls, boolean verify, ClassLoader loader) {
        // push keeps array order, so urls[0] is searched first.
        push(urls);
        this.verify = verify;
        this.loader = loader;
    }
    
    /**
     * Dynamically add one class path into URLClassPath.
     *
     * @param u a URL pointing to the class path.
     */
    public void addClassPath(URL u) {
        synchronized (urls) {
            // A URL still waiting on the stack is not added twice. One that was already opened is
            // pushed but then skipped by getLoader through lmap. The new URL goes on top, so it is
            // opened before the remaining unopened URLs.
            if (urls.search(u) == -1) {
                urls.push(u);
            }
        }
    }

    /**
     * Asks every class loader registered against any cached jar to reload. Each set member is cast
     * to XletClassLoader, so only such loaders may be registered.
     */
    public static void notifyAppCacheUpdated() {
        Enumeration en = classLoaderMap.elements();
        while (en.hasMoreElements()) {
            HashSet clsLoaderSet = (HashSet)en.nextElement();
            Iterator itr = clsLoaderSet.iterator();
            while (itr.hasNext()) {
                XletClassLoader loader = (XletClassLoader)itr.next();
                loader.reloadJarFile();
            }
        }
    }

    /**
     * Every URL in lmap is pushed back to be reopened on the next lookup, in lmap's iteration
     * order; this includes jars pre-registered from an index. Jar and verifier cache entries are
     * dropped once cls was the last loader using them, so the reopen builds a fresh JarFile.
     */
    public synchronized void reloadJarFile(ClassLoader cls) {
        Set set = lmap.keySet();
        Iterator itr = set.iterator();

        while (itr.hasNext()) {
            URL u = (URL)itr.next();
            urls.push(u);
            HashSet clsLoaderSet =
                (HashSet)classLoaderMap.get(u.getFile());
            if (clsLoaderSet != null && clsLoaderSet.contains(cls)) {
                clsLoaderSet.remove(cls);
                if (clsLoaderSet.size() == 0) {
                    jarFileMap.remove(u.getFile());
                    verifierMap.remove(u.getFile());
                }
            }
        }
        // Clearing both after the loop makes getLoader rebuild loaders from the re-pushed URLs
        // instead of skipping them as already opened.
        loaders.clear();
        lmap.clear();
    }
    
    /**
     * It returns the Resource object representing by name argument.
     *
     * The Resource is found in a list of URLS pushed to this object. 
     * Its search is started from the first URL in the list and continue 
     * until the resource is found or the list is exhausted.
     * 
     * The return value may be null if the Resource is not found 
     * in all URLs pushed to this object or the URL is malformed.
     *
     * If the check parameter is true, a security manager will be referred 
     * for the particular permission. The permission to read the Resource.
     * Even if the security violation occurred the method throw no exception.
     * If a resource is found but the security violation occurred, the method
     * continues the search for a resource. 
     * 
     * @param name the resource name.
     * @param check a boolean value to check the access permission.
     * @return Resource instance for the specified resource name.
     *         The instance of Resource has the real data of that resource.<br>
     *         The return value may be null if the resource is not found.<br>
     *         The return value may be null if the security check failed.<br>
     *         The return value may be null if the resource is found
     *         from the URL pushed
     *         to this path but the URL is malformed.
     */
    public Resource getResource(String name, boolean check, ByteArrayOutputStream bytebuf) {

        Resource res = null;

        // The lock is the URLClassPath class itself, so lookups and reads of all instances are
        // serialized.
        synchronized(URLClassPath.class) {
            res = getResourceFromLoader(name, check);
            if(res == null) return null;

            try {
                InputStream in = null;

                // The whole resource is read here, even when bytebuf is null. An entry that cannot
                // be read therefore makes the method return null instead of failing later. A
                // SecurityException while reading gives the same null result.
                try {
                    in = res.getInputStream();
                    int thisRead;
                    byte[] contentByte = new byte[1024];
                    while ((thisRead=in.read(contentByte))!=-1) {
                        if(bytebuf != null)
                            bytebuf.write(contentByte, 0, thisRead);
                    }
                } catch (SecurityException se) {
                    throw new IOException();
                } finally {
                    if(in != null) {
                        in.close();
                    }
                }
            } catch (IOException ioe) {
                res = null;
            } // catch 
        } //synchronized

        return res;
    }

    private Resource getResourceFromLoader(String name, boolean check) {
        Resource res = null;
        int i = 0;
        // Loaders are opened lazily, one index at a time. The first loader that has the resource
        // wins, and getLoader returning null ends the search.
        for (Loader ldr = null; (ldr = getLoader(i)) != null; i++) {
            res = ldr.getResource(name, check);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    public Resource getResource(String name, boolean check) {
        return getResource(name, check, null);
    }

    // Private implementation
    private synchronized Loader getLoader(int index) {
        // Opens URLs off the stack until loaders has index + 1 entries, or returns null when the
        // stack runs empty.
        while (loaders.size() < index + 1) {
            URL url = null;
            Loader ldr = null;
            try {
                synchronized (urls) {
                    url = (URL)urls.pop();
                }
            } catch (EmptyStackException e) {
                return null;
            }
            // A URL that was already opened, or is named in a JarIndex, is not opened again from
            // the stack.
            if (lmap.containsKey(url)) {
                continue;
            }
            try {
                ldr = getLoader(url);
                // Class-Path entries go on top of the stack, so they are searched right after the
                // jar that names them and before URLs given earlier.
                URL[] searchp = ldr.getClassPath();
                if (searchp != null) {
                    push(searchp);
                }
            } catch (IOException e) {
                // A URL that fails to open is dropped without a loader and the next one is tried;
                // a malformed Class-Path counts as such a failure.
                continue;    // skip Resource
            }
            loaders.add(ldr);
            lmap.put(url, ldr);
        }
        return (Loader)loaders.get(index);
    }

    private Loader getLoader(final URL url) throws IOException {
        try {
            return (Loader)
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    // For a jar: URL, the text after "!/" becomes the entry prefix:
                    // "jar:file:/d/a.jar!/lib/" gives base "lib/". Every other URL is opened as a
                    // jar file.
                    if ("jar".equals(url.getProtocol())) {
                        String urlAsStr = url.toString();
                        int delimPos = urlAsStr.indexOf("!/");
                        String base = urlAsStr.substring(delimPos + 2);
                        return new JarLoaderWithBase(url, lmap, base, verify, loader);
                    } else {
                        return new JarLoader(url, lmap, verify, loader);
                    }
                }
            });
        } catch (java.security.PrivilegedActionException pae) {
            // run declares only IOException, so the wrapped exception is always one.
            throw (IOException)pae.getException();
        }
    }

    /* Pushes URL objects over here in this instance from the argument */
    private void push(URL[] us) {
        synchronized (urls) {
            // Pushes in reverse so the first element ends on top: {a, b, c} is pushed c, b, a and
            // popped a first.
            for (int i = us.length - 1; i >= 0; --i) {
                urls.push(us[i]);
            }
        }
    }

    /**
     * Returns null on any check failure; the stack trace is printed and the exception is not
     * rethrown.
     */
    URL checkURL(URL url) {
        try {
            check(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return url;
    }

    /**
     * Does nothing without a security manager. With one, a connection is opened only to get its
     * permission, and a denied permission leaves as SecurityException.
     */
    static void check(URL url) throws IOException {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            URLConnection urlConnection = url.openConnection();
            Permission perm = urlConnection.getPermission();
            if (perm != null) {
                try {
                    security.checkPermission(perm);
                } catch (SecurityException se) {
                    throw se;
                }
            }
        }
    }

    /**
     * Reuses a JarFile that is still reachable for this path and records loader as a user. The
     * verify flag only applies when the jar is opened, so a cached jar keeps the flag of its first
     * opening. After the weak reference clears, a new JarFile is opened and the loader set starts
     * over with only this loader.
     */
    static synchronized JarFile getJarFileFromMap(String path, boolean verify, ClassLoader loader) throws IOException 
    {
        WeakReference wref = (WeakReference)jarFileMap.get(path);
        JarFile jar = null;
        if(wref != null) {
            jar = (JarFile)wref.get();
            if(jar != null) {
                HashSet classLoaderSet = (HashSet)classLoaderMap.get(path);
                classLoaderSet.add(loader);
                return jar;
            }
        }
        jar = new JarFile(path, verify);
        wref = new WeakReference(jar);
        jarFileMap.put(path, wref);
        HashSet classLoaderSet = new HashSet();
        classLoaderSet.add(loader);
        classLoaderMap.put(path, classLoaderSet);

        return jar;
    }

    /**
     * Removes loader from every path's set. When the last loader leaves, that path is removed from
     * all three maps.
     */
    static synchronized void cleanup(ClassLoader loader) {
        Enumeration en = classLoaderMap.keys();
        while (en.hasMoreElements()) {
            String fname = (String)en.nextElement();
            HashSet classLoaderSet = (HashSet)classLoaderMap.get(fname);
            if (classLoaderSet != null && classLoaderSet.contains(loader)) {
                classLoaderSet.remove(loader);
                if (classLoaderSet.size() == 0) {
                    jarFileMap.remove(fname);
                    verifierMap.remove(fname);
                    classLoaderMap.remove(fname);
                }
            }
        }
    }

    static synchronized void clearMap() {
        jarFileMap.clear();
        verifierMap.clear();
        classLoaderMap.clear();
    }

    /**
     * Keyed by url.getPath(). A verifier that is still reachable is shared by all loaders of that
     * jar.
     */
    static synchronized BDJarVerifier getJarVerifier(URL url) {
        WeakReference wref = (WeakReference)verifierMap.get(url.getPath());
        BDJarVerifier bdjv = null;
        if(wref != null) {
            bdjv = (BDJarVerifier)wref.get();
            if(bdjv != null) {
                return bdjv;
            }
        }
        bdjv = new BDJarVerifier(url);
        wref = new WeakReference(bdjv);
        verifierMap.put(url.getPath(), wref);

        return bdjv;
    }

    /**
     * Base loader: it resolves names against one URL and has no class path of its own.
     */
    private static class Loader {

        private final URL base;

        /**
         * Creates a new instance which can be used to open 
         * resources from the base URL.
         *
         * @param url the URL to open.
         */
        Loader(URL url) {
            base = url;
        }

        /**
         * Returns the base URL which is pointed to by this loader. 
         *
         * @return the URL pointed by this loader.
         */
        URL getBaseURL() {
            return base;
        }

        /**
         * Returns the Resource object representing by name argument.
         * The resource is found in the base URL. 
         * The return value may be null if the Resource is not found 
         * in the base URL.
         *
         * If the check parameter is true, a security manager will be referred 
         * for the particular permission. The permission to read 
         * the Resource. Even if the security violation occurred the
         * method throw no exception.
         * 
         * @param name the resource name. The name of a resource is a 
         *             "/"-separated path name.
         * @param check a boolean value to check an access permission.
         * @return Resource instance for the specified resource name.
         *         The instance of Resource has the real data of that resource.
         *         The return value may be null if the resource is not found. <br>
         *         The return value may be null if the security check failed.
         */
        Resource getResource(final String name, boolean check) {

            URL url = null;
            try {
                // A name that cannot form a URL throws IllegalArgumentException, whereas a failed
                // check or connection gives null.
                url = new URL(base, name); 
            } catch (MalformedURLException mue) {
                throw new IllegalArgumentException("name");
            }

            URLConnection uc = null;
            try {
                if (check) {
                    URLClassPath.check(url);
                }
                // The connection is created here, but its stream is only opened by getInputStream.
                uc = url.openConnection();
            } catch (Exception e) {
                return null;
            }

            final URL finalURL = url;
            final URLConnection finalUC = uc;

            return new Resource() {
                String getName() {
                    return name;
                }

                URL getURL() {
                    return finalURL;
                }

                URL getCodeSourceURL() {
                    return base;
                }

                InputStream getInputStream() throws IOException {
                    return finalUC.getInputStream();
                }

                int getContentLength() throws IOException {
                    return finalUC.getContentLength();
                }
            };
        }

        Resource getResource(final String name) {
            return getResource(name, true);
        }

        /**
         * Returns null; a plain loader has no class path of its own.
         *
         * @return null all the time.
         */
        URL[] getClassPath() throws IOException {
            return null;
        }
    }
 
    private static class JarLoader extends Loader {

        private JarFile jar;
        private URL csu;
        private JarIndex index;
        private HashMap lmap;
        private boolean verify;
        private BDJarVerifier verifier = null;
        private ClassLoader loader;

        JarLoader(URL url, HashMap map, boolean verifying, ClassLoader loader) throws IOException
        {
            // The base URL is the jar: form of the file, against which entry URLs are resolved:
            // file:/app/a.jar becomes jar:file:/app/a.jar!/.
            super(new URL("jar", "", -1, url+"!/"));
            verify = verifying;
            this.loader = loader;
            if(verify) {
                verifier = getJarVerifier(url);
            }
            jar = getJarFile(url);
            index = JarIndex.getJarIndex(jar);
            csu = url;
            lmap = map;

            // Jars named by the index enter the shared lmap with a null loader, so getLoader will
            // not open them from the stack. They are opened only when an index lookup needs them.
            if(index != null) {
                String[] jarNames = index.getJarFiles();
                for(int i = 0; i < jarNames.length; i++) {
                    try {
                        URL jurl = new URL(csu, jarNames[i]);
                        lmap.put(jurl, null);
                    } catch(MalformedURLException ex) {
                        continue;
                    }
                }
            }
        }

        private JarFile getJarFile(URL url) throws IOException {
            // File URLs go through the shared cache, with the path converted to platform
            // separators. Other protocols open through a JarURLConnection and are not cached. A
            // missing file fails with FileNotFoundException, which getLoader skips.
            if ("file".equals(url.getProtocol())) {
                String fileURL = url.getFile();
                if (File.separatorChar != '/') {
                    fileURL = fileURL.replace('/', File.separatorChar);
                }
                File fileToOpen = new File(fileURL);

                if (!fileToOpen.exists()) {
                    throw new FileNotFoundException(fileURL);
                }
                if (verify) {
                    return URLClassPath.getJarFileFromMap(fileURL,
                            true, loader);
                }
                else {
                    return URLClassPath.getJarFileFromMap(fileURL,
                            false, loader);
                }
            } else {
                return ((JarURLConnection)getBaseURL().openConnection()).getJarFile();
            }
        }

        JarIndex getIndex() {
            return index;
        }

        /**
         * Returns the Resource represented by name argument.
         * The Resource is found in the jar file pointed by the JAR URL 
         * passed to the constructor of this instance.
         * If index file does exits and the resource name of the argument is
         * included, the resource is also looked up in the jar URLs pointed by
         * the index file.
         *
         * The return value may be null if the Resource is not found 
         * in the jar URL and the jar URLS included in the JAR index file.
         * 
         * The return value may be null if any problems got occurred to visit 
         * the jar files indicated by the URLS. By passing false as the second
         * argument indicates the method works as if no security manager exists.
         *
         * If the check parameter is true, a security manager will be referred 
         * for the particular permission. The permission to read the Resource.
         * Even if the security violation occurred the method throw no
         * exception.
         * 
         * @param name the resource name.
         * @param check a boolean value to check an access permission.
         * @return Resource instance for the specified resource name.
         *         The instance of Resource has the real data of that resource.
         *         The return value may be null if the resource is not found.<br>
         *         The return value may be null if the security check failed.
         */
        Resource getResource(String name, boolean check) {
            JarEntry entry = jar.getJarEntry(name);
            if (entry != null) {

                URL url;

                try {
                    url = new URL(getBaseURL(), name);
                    if (check) {
                        URLClassPath.check(url);
                    }
                } catch (MalformedURLException mue) {
                    return null;
                } catch (IOException ie) {
                    return null;
                } catch (AccessControlException ace) {
                    return null;
                }

                {
                    return new Resource() {

                        String getName() {
                            return name;
                        }

                        URL getURL() {
                            return url;
                        }

                        URL getCodeSourceURL() {
                            return csu;
                        }

                        InputStream getInputStream() throws IOException {
                            return jar.getInputStream(entry);
                        }

                        int getContentLength() {
                            return (int)entry.getSize();
                        }

                        Manifest getManifest() throws IOException {
                            return jar.getManifest();
                        }

                        public Certificate[] getCertificates() {
                            return entry.getCertificates();
                        }

                        public boolean isBDJVerified() {
                            if (verifier != null) {
                                return verifier.isVerifiedEntry(name);
                            }
                            else {
                                return false;
                            }
                        }

                        public boolean isSHA1Signed() {
                            if (verifier != null) {
                                return verifier.checkSigAlg();
                            }
                            else {
                                return false;
                            }
                        }
                    };
                }
            } else {
                if (index != null) { 
                    LinkedList jarNames;
                    // A name found neither in this jar nor in the index gives null.
                    if((jarNames=index.get(name)) == null) {
                        return null;
                    }
                    Iterator itr;
                    for (itr=jarNames.iterator();itr.hasNext();) {
                        String jarname = (String)itr.next();
                        Loader jl;
                        try {
                            final URL url = new URL(csu, jarname);
                            // Loaders for indexed jars are created on first use and then kept in
                            // lmap.
                            if((jl=(Loader)lmap.get(url)) == null) {
                                /*
                                 * no lock is held, there may be
                                 * redundant work of putting
                                 * it in map and it will finally get
                                 * the same result, there is no
                                 * deadlock circle
                                 */
                                try {
                                    jl = (Loader)
                                        AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                                    public Object run() throws IOException {
                                                    return new JarLoader(url, lmap, verify, loader);
                                                    }
                                                    });
                                    // The child's index is merged with this one, using the jar's
                                    // directory as prefix: "lib/x.jar" gives "lib/", while a bare
                                    // name gives null.
                                    JarIndex index = ((JarLoader)jl).getIndex();
                                    if (index != null) {
                                        int pos=jarname.lastIndexOf("/");
                                        index.merge(this.index, (pos==-1?null:jarname.substring(0, pos+1)));
                                    }
                                    lmap.put(url, jl);
                                } catch (java.security.PrivilegedActionException pae) {
                                    continue;
                                }
                            }
                        } catch (MalformedURLException ex) {
                            continue;
                        }

                        /*
                         * check against infinite recursive call
                         * in case of incorrect jar index file 
                         */
                        if (jl == this) {
                            continue;
                        }

                        Resource res = null;
                        if ((res = jl.getResource(name, check))!=null) {
                            return res;
                        }
                    }
                    // Reached when every jar the index lists for this name lacks it.
                    // getResourceFromLoader does not catch it, so the whole lookup ends with this
                    // exception.
                    throw new RuntimeException("Invalid index!");
                }
                return null;
            }
        }

        /**
         * Returns the URLs indicated by the Class-Path attribute in the
         * manifest of this jar file.
         *
         * @return URLs indicated by Class-Path attribute in the manifest.
         *         The return value may be null if the jar file has an index,
         *         has no manifest, or has no Class-Path attribute.
         */
        URL[] getClassPath() throws IOException {
            // With an index present, the Class-Path attribute is ignored.
            if (index != null) {
                return null;
            }
            Manifest man = jar.getManifest();
            if (man != null) {
                Attributes attr = man.getMainAttributes();
                if (attr != null) {
                    String value = attr.getValue(Attributes.Name.CLASS_PATH);
                    if (value != null) {
                        return parseClassPath(csu, value);
                    }
                }
            }
            return null;
        }

        private URL[] parseClassPath(URL base, String value)
            throws MalformedURLException
        {
            // Tokens are split on whitespace and resolved against the jar's own URL: "lib/a.jar
            // b.jar" in file:/app/main.jar gives file:/app/lib/a.jar and file:/app/b.jar. One
            // malformed token fails the whole list, and an empty value gives an empty array.
            StringTokenizer st = new StringTokenizer(value);
            URL[] urls = new URL[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String path = st.nextToken();
                urls[i] = new URL(base, path);
                i++;
            }
            return urls;
        }
    }
        
    /**
     * Loader for a jar: URL that points inside a jar; entries are looked up under the directory
     * prefix after "!/".
     */
    private static class JarLoaderWithBase extends Loader {

        private JarFile jar;
        private URL csu;
        private JarIndex index;
        private HashMap lmap;
        private String basepath;
        private boolean verify;
        private BDJarVerifier verifier = null;
        private ClassLoader loader;

        JarLoaderWithBase(URL url, HashMap map, String base,
                boolean verifying, ClassLoader loader) throws IOException 
        {
            // Strips the leading "jar:" before rebuilding the jar URL. u is the outer jar file
            // URL: jar:file:/d/a.jar!/lib/ gives u = file:/d/a.jar.
            super(new URL("jar", "", -1, url.toString().substring(4)));
            String me = url.toString();
            URL u = new URL(me.substring(4, me.indexOf("!/")));

            verify = verifying;
            this.loader = loader;

            if(verify) {
                verifier = getJarVerifier(u);
            }
            jar = getJarFile(u);
            basepath = base;
            index = JarIndex.getJarIndex(jar);
            csu = u;
            lmap = map;
            if(index != null) {
                String[] jarNames = index.getJarFiles();
                for(int i = 0; i < jarNames.length; i++) {
                    try {
                        URL jurl = new URL(csu, jarNames[i]);
                        lmap.put(jurl, null);
                    } catch(MalformedURLException ex) {
                        continue;
                    }
                }
            }
        }
 
        private JarFile getJarFile(URL url) throws IOException {
            if ("file".equals(url.getProtocol())) {
                String fileURL = url.getFile();
                if (File.separatorChar != '/') {
                    fileURL = fileURL.replace('/', File.separatorChar);
                }
                File fileToOpen = new File(fileURL);

                if (!fileToOpen.exists()) {
                    throw new FileNotFoundException(fileURL);
                }
                if (verify) {
                    return URLClassPath.getJarFileFromMap(fileURL,
                            true, loader);
                }
                else {
                    return URLClassPath.getJarFileFromMap(fileURL,
                            false, loader);
                }
            } else {
                return ((JarURLConnection)getBaseURL().openConnection()).getJarFile();
            }
        }


        JarIndex getIndex() {
            return index;
        }


        /**
         * Returns the Resource represented by name argument.
         * The Resource is found in the jar file pointed by the JAR URL 
         * passed to the constructor of this instance.
         * If index file does exits and the resource name of the argument is
         * included, the resource is also looked up in the jar URLs pointed by
         * the index file.
         *
         * The return value may be null if the Resource is not found in the jar URL and the jar URLS included in
         * the JAR index file.
         * 
         * The return value may be null if any problems got occurred to visit the jar files indicated by the URLS.
         * By passing false as the second argument indicates the method works as if no security manager exists.
         *
         * If the check parameter is true, a security manager will be referred 
         * for the particular permission. The permission to read the Resource.
         * Even if the security violation occurred the method throw no exception.
         * 
         * @param name the resource name.
         * @param check a boolean value to check an access permission.
         * @return Resource instance for the specified resource name.
         *         The instance of Resource has the real data of that resource. <br>
         *         The return value may be null it the resource is not found.<br>
         *         The return value may be null it the security check failed.
         */
        Resource getResource(String name, boolean check) {
            // Entries are stored under basepath + name, e.g. "lib/" + "x/Y.class". The resource
            // URL resolves name against the base URL, which already ends in the prefix.
            JarEntry entry = jar.getJarEntry(basepath + name);
            if(entry != null) {
                URL url;
                try {
                    url = new URL(getBaseURL(), name);
                    if (check) {
                        URLClassPath.check(url);
                    }
                } catch (MalformedURLException mue) {
                    return null;
                } catch (IOException ie) {
                    return null;
                } catch (AccessControlException ace) {
                    return null;
                }
                return new Resource() {
                    String getName() {
                        return name;
                    }
                    URL getURL() {
                        return url;
                    }
                    URL getCodeSourceURL() {
                        return csu;
                    }
                    InputStream getInputStream() throws IOException {
                        return jar.getInputStream(entry);
                    }
                    int getContentLength() {
                        return (int)entry.getSize();
                    }
                    Manifest getManifest() throws IOException {
                        return jar.getManifest();
                    }
                    public Certificate[] getCertificates() {
                        return entry.getCertificates();
                    }
                    public boolean isBDJVerified() {
                        if (verifier != null) {
                            // The verifier knows entries by their full path in the jar, so the
                            // prefix is added back.
                            return verifier.isVerifiedEntry(basepath+name);
                        }
                        else {
                            return false;
                        }
                    }
                    public boolean isSHA1Signed() {
                        if (verifier != null) {
                            return verifier.checkSigAlg();
                        }
                        else {
                            return false;
                        }
                    }

                };
            } else {
                if (index != null) { 
                    LinkedList jarNames;
                    // Index lookups use the name without basepath, and indexed jars are opened as
                    // plain JarLoaders.
                    if((jarNames=index.get(name)) == null) {
                        return null;
                    }
                    Iterator itr;
                    for (itr=jarNames.iterator();itr.hasNext();) {
                        String jarname = (String)itr.next();
                        Loader jl;
                        try {
                            final URL url = new URL(csu, jarname);
                            if((jl=(Loader)lmap.get(url)) == null) {
                                /*
                                 * no lock is held, there may be redundant work of
                                 * putting it in map and it will finally get the same result, there is no deadlock circle
                                 */
                                try {
                                    jl = (Loader)
                                        AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                                public Object run() throws IOException {
                                                return new JarLoader(url, lmap, verify, loader);
                                                }
                                                });
                                    JarIndex index = ((JarLoader)jl).getIndex();
                                    if (index != null) {
                                        int pos=jarname.lastIndexOf("/");
                                        index.merge(this.index, (pos==-1?null:jarname.substring(0, pos+1)));
                                    }
                                    lmap.put(url, jl);
                                } catch (java.security.PrivilegedActionException pae) {
                                    continue;
                                }
                            }
                        } catch (MalformedURLException ex) {
                            continue;
                        }

                        /*
                         * check against infinite recursive call in case of incorrect jar index file 
                         */
                        if (jl == this) {
                            continue;
                        }

                        Resource res = null;
                        if ((res = jl.getResource(name, check))!=null) {
                            return res;
                        }
                    }
                    // As in JarLoader, when all listed jars lack the name this is thrown instead
                    // of returning null.
                    throw new RuntimeException("Invalid index!");
                }
                return null;
            }
        }

        /**
         * Returns the URLs indicated by Class-Path attribute obtained
         * from the manifest file of the jar file pointed by JAR URL pointed
         * by this instance.
         *
         * The return value may be null if the jar file doesn't have
         * its manifest file, the jar file doesn have Clas-Path attribute in
         * the manifest file, or the JAR file also has an index file included
         * in the jar file.
         *
         * @return URLs indicated by Class-Path attribute in the manifest.
         *         The return value may be null if the jar file doesn't have
         *         its manifest file, the jar file doesn't have Class-Path 
         *         attribute, or the JAR file also has an index file included
         *         in the jar file.
         */
        URL[] getClassPath() throws IOException {
            // Same rules as JarLoader: an index hides Class-Path. Class-Path entries resolve
            // against the outer jar file URL, not against the prefixed base.
            if (index != null) {
                return null;
            }
            Manifest man = jar.getManifest();
            if (man != null) {
                Attributes attr = man.getMainAttributes();
                if (attr != null) {
                    String value = attr.getValue(Attributes.Name.CLASS_PATH);
                    if (value != null) {
                        return parseClassPath(csu, value);
                    }
                }
            }
            return null;
        }

        private URL[] parseClassPath(URL base, String value)
            throws MalformedURLException {
            StringTokenizer st = new StringTokenizer(value);
            URL[] urls = new URL[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String path = st.nextToken();
                urls[i] = new URL(base, path);
                i++;
            }
            return urls;

        }
    }

}
