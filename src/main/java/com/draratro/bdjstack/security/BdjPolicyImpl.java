/*
 * Serves as the installed Policy for applications: it grants permissions taken from the protection
 * domain of the current CoreAppContext, and it tracks which class loaders belong to which
 * application. getPermissions gives AllPermission to JDK extension code and hands the context's
 * permissions to everything else. When the reflective parent-loader helper is missing, it also
 * tags the collection with an AppPermission and records the app's IXC loader under that tag.
 * getAppClassLoader then finds a class's application loader either by walking parents through the
 * helper or by reading that tag. It caches each result in subapploaders, which getSubClassLoaders
 * and cleanup scan.
 */
package com.draratro.bdjstack.security;

import com.draratro.bdjstack.core.SysProfile;
import com.draratro.gemstack.core.CoreAppClassLoader;
import com.draratro.gemstack.core.CoreAppContext;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.BasicPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.WeakHashMap;

public class BdjPolicyImpl
  extends Policy
{
  /**
   * Normalised once in the static block to end with a separator, so "/jre" becomes "/jre/" before
   * any prefix check.
   */
  private static String javaHome = System.getProperty("java.home");
  
  /**
   * Maps each AppPermission tag to the IXC loader of the app it was made for, and is filled only
   * when getParentClassLoader is null. BasicPermission equality is by class and name, so tags with
   * the same app id share one entry.
   */
  private static WeakHashMap apploaders = new WeakHashMap();
  /**
   * Caches each loader seen for an app class against its application loader; read by
   * getAppClassLoader(ClassLoader), getSubClassLoaders and cleanup.
   */
  private static WeakHashMap subapploaders = new WeakHashMap();
  /**
   * Stays null when the helper class or method cannot be found; every lookup below branches on it
   * to choose between walking parents and reading AppPermission tags.
   */
  private static Method getParentClassLoader;
  
  static
  {
    try
    {
      getParentClassLoader = Class.forName("com.ibm.oti.bdj.lang.BDJClassLoaderHelper").getMethod("getParentClassLoader", new Class[] { URLClassLoader.class });
    }
    catch (Exception e)
    {
      getParentClassLoader = null;
      if (SysProfile.isCDC10()) {}
    }
    if (!javaHome.endsWith(File.separator)) {
      javaHome = javaHome + File.separator;
    }
  }
  
  public PermissionCollection getPermissions(CodeSource cs)
  {
    CoreAppContext context = CoreAppContext.getContext();
    // Permissions come from the calling application's context, not from the code source; a null
    // domain makes this method return null.
    ProtectionDomain catchall = context.getProtectionDomain();
    if ((cs != null) && (cs.getLocation() != null))
    {
      URL url = cs.getLocation();
      // Code from java.home's lib/ext (JDK 8), or from the JDK's own modules (jrt:, JDK 9 on), gets
      // AllPermission, in the system context too; with javaHome "/jre/" the prefix checked is "/jre/lib/ext".
      if (((url.getProtocol().equals("file")) && (url.getFile().startsWith(javaHome + "lib" + File.separator + "ext"))) || url.getProtocol().equals("jrt"))
      {
        PermissionCollection pc = new Permissions();
        pc.add(new AllPermission());
        return pc;
      }
    }
    if (catchall == null) {
      return null;
    }
    // With the helper present, loaders are found by walking parents, so the domain's collection is
    // returned as it is, without a tag.
    if (getParentClassLoader != null) {
      return catchall.getPermissions();
    }
    // Copies into a new collection so the tag can be added without altering the domain's own
    // collection.
    PermissionCollection pc = new Permissions();
    for (Enumeration pei = catchall.getPermissions().elements(); pei.hasMoreElements();) {
      pc.add((Permission)pei.nextElement());
    }
    AppPermission perm = new AppPermission(this, context.getCoreAppId().toString());
    pc.add(perm);
    // The tag is recorded only when the context has an IXC loader; otherwise getAppClassLoader
    // finds the tag but gets null from apploaders.
    ClassLoader loader = (ClassLoader)context.getIxcClassLoader();
    if (loader != null) {
      apploaders.put(perm, loader);
    }
    return pc;
  }
  
  public void refresh() {}
  
  public static ClassLoader getAppClassLoader(Class cls)
  {
    ClassLoader loader = cls.getClassLoader();
    // A class loaded directly by an application loader needs no walk and no caching.
    if ((loader instanceof CoreAppClassLoader)) {
      return loader;
    }
    if (getParentClassLoader != null)
    {
      ClassLoader subloader = loader;
      try
      {
        // Climbs until an application loader is reached. A loader that is not a URLClassLoader
        // fails the cast, and that exception, like any from invoke, yields null. Reaching a null
        // parent also returns null, and then nothing is cached.
        while ((loader != null) && (!(loader instanceof CoreAppClassLoader))) {
          loader = (ClassLoader)getParentClassLoader.invoke(null, new Object[] { (URLClassLoader)loader });
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        loader = null;
      }
      if (loader != null) {
        subapploaders.put(subloader, loader);
      }
      return loader;
    }
    // Without the helper, the AppPermission that getPermissions put into the class's domain names
    // the application; the first one found decides.
    for (Enumeration pei = cls.getProtectionDomain().getPermissions().elements(); pei.hasMoreElements();)
    {
      Permission perm = (Permission)pei.nextElement();
      if ((perm instanceof AppPermission))
      {
        ClassLoader subloader = loader;
        loader = (ClassLoader)apploaders.get(perm);
        // The cache entry is stored even when apploaders has no entry for the tag; the mapping is
        // then to null.
        subapploaders.put(subloader, loader);
        return loader;
      }
    }
    return null;
  }
  
  public static ClassLoader getAppClassLoader(ClassLoader subloader)
  {
    return (ClassLoader)subapploaders.get(subloader);
  }
  
  public static ClassLoader[] getSubClassLoaders(ClassLoader loader)
  {
    // Compares by identity over the whole cache, and returns an empty array when no cached
    // subloader maps to loader.
    ArrayList list = new ArrayList();
    for (Iterator sli = subapploaders.keySet().iterator(); sli.hasNext();)
    {
      ClassLoader subloader = (ClassLoader)sli.next();
      if (loader == subapploaders.get(subloader)) {
        list.add(subloader);
      }
    }
    return (ClassLoader[])list.toArray(new ClassLoader[list.size()]);
  }
  
  public static void cleanup(ClassLoader loader)
  {
    // apploaders is filled only when the helper is absent, so it is scanned only then; removal
    // goes through the iterator so the scan can continue.
    if (getParentClassLoader == null) {
      for (Iterator it = apploaders.keySet().iterator(); it.hasNext();)
      {
        Permission perm = (Permission)it.next();
        if (loader == apploaders.get(perm)) {
          it.remove();
        }
      }
    }
    // Drops every cached subloader that resolved to this loader, so getAppClassLoader(ClassLoader)
    // returns null for them afterwards.
    for (Iterator bi = subapploaders.keySet().iterator(); bi.hasNext();)
    {
      ClassLoader subloader = (ClassLoader)bi.next();
      if (loader == subapploaders.get(subloader)) {
        bi.remove();
      }
    }
  }
  
  // Tags an application's permission collection so its loader can be looked up later
  private static class AppPermission
    extends BasicPermission
  {
    private final BdjPolicyImpl owner;
    
    AppPermission(BdjPolicyImpl impl, String id)
    {
      super(id);
      owner = impl;
    }
  }
}
