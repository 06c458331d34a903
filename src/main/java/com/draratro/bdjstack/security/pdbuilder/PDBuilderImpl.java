/*
 * Builds the protection domain for each application. It combines a permission collection chosen by
 * whether the app id is signed, a code source without certificates, and read access to the app's
 * own JAR files under the disc root's BDMV/JAR. File access is widened by two static lists shared
 * by all builds, which setFileAccessInfoPaths and addAppCacheInfoEntry fill before build runs.
 * setFileAccessInfoPaths clears both lists, so it has to be called before cache entries are added.
 * The collection is made read-only last, so every grant must be added before that.
 */
package com.draratro.bdjstack.security.pdbuilder;

import com.draratro.bdjstack.core.SysProfile;
import com.draratro.bdjstack.security.pdbuilder.prfparser.PRFParser;
import com.draratro.bdjstack.security.pdbuilder.support.SecuritySettings;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.gemstack.core.PDBuilder;

import java.io.File;
import java.io.FilePermission;
import java.net.NetPermission;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.PropertyPermission;
import java.util.StringTokenizer;

import javax.tv.media.MediaSelectPermission;
import javax.tv.service.ReadPermission;
import javax.tv.service.selection.ServiceContextPermission;

public class PDBuilderImpl
  extends PDBuilder
{
  /**
   * Directory paths, either relative to bluray.vfs.root or starting with a separator; each one is
   * granted recursive read access.
   */
  private static ArrayList fileAccessInfo = new ArrayList();
  /**
   * Entries relative to BDMV/JAR, either "name.jar" for a JAR or "name/-" for a whole directory.
   */
  private static ArrayList appCacheInfo = new ArrayList();
  

  public static void setFileAccessInfoPaths(String fileAccessInfoPaths)
  {
    // Clears both lists, so cache entries added earlier are lost as well; a null argument throws
    // at the equals check.
    clear();
    if (fileAccessInfoPaths.equals("")) {
      return;
    }
    // Splits on semicolons; StringTokenizer skips empty tokens and duplicates are dropped, so
    // "A;;B;A" yields A and B.
    StringTokenizer st = new StringTokenizer(fileAccessInfoPaths, ";");
    
    while (st.hasMoreTokens())
    {
      String filepath = st.nextToken();
      if (!fileAccessInfo.contains(filepath)) {
        fileAccessInfo.add(filepath);
      }
    }
  }
  
  public static void addAppCacheInfoEntry(int entrytype, String name)
  {
    String entry = "";
    // Type 1 names a JAR and type 2 a directory whose whole tree is granted; other types are
    // ignored. With name "00001" and a '/' separator, type 1 gives "00001.jar" and type 2 gives
    // "00001/-".
    if (entrytype == 1) {
      entry = name + ".jar";
    } else if (entrytype == 2) {
      entry = name + File.separator + "-";
    } else {
      return;
    }
    if (!appCacheInfo.contains(entry)) {
      appCacheInfo.add(entry);
    }
  }
  
  public static boolean isAppCacheInfoEntry(String name)
  {
    // Checks only the JAR form, so a directory entry for the same name does not match.
    return appCacheInfo.contains(name + ".jar");
  }
  
  public static void clear()
  {
    fileAccessInfo.clear();
    appCacheInfo.clear();
  }
  
  public ProtectionDomain build(URL url, CoreAppId id) {
    return build(url, id, null, null);
  }
  
  public ProtectionDomain build(URL url, CoreAppId id, String bdjo, String[] aa)
  {
    // The value is concatenated directly before "BDMV", so it is expected to end with a separator.
    String bdroot = System.getProperty("bluray.vfs.root");
    
    PermissionCollection pc = buildPermissionCollection(url, id);
    CodeSource cs = buildCodeSource(url);
    if (bdjo != null)
    {
      // Keeps the path up to and including ".jar" (end + 4 covers its four characters) and drops a
      // leading "/". For example, "/00000.jar" becomes "00000.jar", which grants read on bdroot +
      // "BDMV/JAR/00000.jar".
      int end = bdjo.indexOf(".jar");
      if (end != -1) {
        if (bdjo.startsWith("/"))
        {
          pc.add(new FilePermission(bdroot + "BDMV" + File.separator + "JAR" + File.separator + bdjo.substring(1, end + 4), "read"));
        }
        else
        {
          pc.add(new FilePermission(bdroot + "BDMV" + File.separator + "JAR" + File.separator + bdjo.substring(0, end + 4), "read"));
        }
      }
    }
    if (aa != null) {
      for (int i = 0; i < aa.length; i++)
      {
        int end = aa[i].indexOf(".jar");
        // Unlike bdjo, these entries count only when they start with "/"; any others are skipped.
        if ((end != -1) && (aa[i].startsWith("/"))) {
          pc.add(new FilePermission(bdroot + "BDMV" + File.separator + "JAR" + File.separator + aa[i].substring(1, end + 4), "read"));
        }
      }
    }
    // Any later add on this collection throws a SecurityException, so all grants must come before
    // this line.
    pc.setReadOnly();
    return new ProtectionDomain(cs, pc);
  }
  
  static CodeSource buildCodeSource(URL url)
  {
    // No certificates are attached; signing only changes which permissions
    // buildPermissionCollection grants.
    return new CodeSource(url, (Certificate[])null);
  }
  
  PermissionCollection buildPermissionCollection(URL url, CoreAppId id)
  {
    int policy = SecuritySettings.getSecurityPolicy();
    // Every policy value falls through to the single default branch, so the result depends only on
    // whether id is signed.
    switch (policy)
    {
    default: 
      PermissionCollection pc;
      if (id.isSigned())
      {
        try
        {
          // If parsing fails for any reason, the signed app starts from an empty set but still
          // receives the signed extras below.
          pc = PRFParser.parse(url, id);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          pc = new Permissions();
        }
        addSignedAppPermissions(pc);
      }
      else
      {
        pc = new Permissions();
        addUnsignedAppPermissions(pc);
      }
      return pc;
    }
  }
  
  private static void addFilePermissions(PermissionCollection pc)
  {
    // Defaults to "." when unset. Absolute entries are appended directly and relative ones get a
    // separator inserted, so root "/vfs" with "CERT" gives "/vfs/CERT/-" and "/vfs/CERT".
    String root = System.getProperty("bluray.vfs.root", ".");
    for (int i = 0; i < fileAccessInfo.size(); i++)
    {
      String filepath = (String)fileAccessInfo.get(i);
      if (filepath.startsWith(File.separator))
      {
        // Each path is granted both its whole tree and the directory itself, because a "-" path
        // covers only what is below the directory.
        pc.add(new FilePermission(root + filepath + File.separator + "-", "read"));
        pc.add(new FilePermission(root + filepath, "read"));
      }
      else
      {
        pc.add(new FilePermission(root + File.separator + filepath + File.separator + "-", "read"));
        pc.add(new FilePermission(root + File.separator + filepath, "read"));
      }
    }
    for (int i = 0; i < appCacheInfo.size(); i++)
    {
      String filepath = (String)appCacheInfo.get(i);
      
      // Cache entries are concatenated directly after root, so root is expected to end with a
      // separator here.
      pc.add(new FilePermission(root + "BDMV" + File.separator + "JAR" + File.separator + filepath, "read"));
    }
    // Files under the temp directory may be read, written and deleted, while the directory itself
    // may only be read and written.
    String tmpdir = System.getProperty("java.io.tmpdir");
    if (tmpdir != null)
    {
      pc.add(new FilePermission(tmpdir + File.separator + "-", "read,write,delete"));
      
      pc.add(new FilePermission(tmpdir, "read,write"));
    }
    // AUXDATA is readable by every app, whatever the access lists hold.
    pc.add(new FilePermission(root + "BDMV" + File.separator + "AUXDATA" + File.separator + "-", "read"));
  }
  
  static void addDefaultPermissions(PermissionCollection pc)
  {
    // Property reads are limited to fixed names and the listed prefixes; a trailing ".*" covers
    // every property whose name starts with that prefix.
    pc.add(new PropertyPermission("file.separator", "read"));
    pc.add(new PropertyPermission("path.separator", "read"));
    pc.add(new PropertyPermission("line.separator", "read"));
    pc.add(new PropertyPermission("dvb.returnchannel.timeout", "read"));
    pc.add(new PropertyPermission("mhp.profile.*", "read"));
    pc.add(new PropertyPermission("mhp.eb.*", "read"));
    pc.add(new PropertyPermission("mhp.ib.*", "read"));
    pc.add(new PropertyPermission("mhp.ia.*", "read"));
    pc.add(new PropertyPermission("mhp.option.*", "read"));
    pc.add(new PropertyPermission("havi.specification.*", "read"));
    pc.add(new PropertyPermission("havi.implementation.*", "read"));
    pc.add(new PropertyPermission("bluray.profile.*", "read"));
    pc.add(new PropertyPermission("bluray.p1.*", "read"));
    pc.add(new PropertyPermission("bluray.p2.*", "read"));
    pc.add(new PropertyPermission("bluray.localstorage.level", "read"));
    pc.add(new PropertyPermission("bluray.audiomixing.channels", "read"));
    pc.add(new PropertyPermission("bluray.rccapability.*", "read"));
    pc.add(new PropertyPermission("aacs.bluray.*", "read"));
    // Grants both the /dsm tree and the /dsm entry itself, for the same reason as in
    // addFilePermissions.
    pc.add(new FilePermission("/dsm/-", "read"));
    pc.add(new FilePermission("/dsm", "read"));
    pc.add(new MediaSelectPermission(null));
    pc.add(new ReadPermission(null));
    pc.add(new ServiceContextPermission("access", "own"));
    
    pc.add(new ServiceContextPermission("getServiceContentHandlers", "own"));
  }
  
  private static void addSignedAppPermissions(PermissionCollection pc)
  {
    // Signed apps get everything unsigned apps get, plus read access to three root properties and,
    // where the profile supports it, the right to specify stream handlers.
    addFilePermissions(pc);
    addDefaultPermissions(pc);
    pc.add(new PropertyPermission("dvb.persistent.root", "read"));
    pc.add(new PropertyPermission("bluray.bindingunit.root", "read"));
    pc.add(new PropertyPermission("bluray.vfs.root", "read"));
    if (SysProfile.supportsNewPermission()) {
      pc.add(new NetPermission("specifyStreamHandler"));
    }
  }
  
  private static void addUnsignedAppPermissions(PermissionCollection pc)
  {
    addFilePermissions(pc);
    addDefaultPermissions(pc);
  }
}
