/*
 * Turns a bd-bindingunitarea element into access to the binding unit storage area. When the value
 * attribute is true, it creates the area's directories for the application's organization and the
 * current disc, and for the disc's organization when that differs. It then adds read access on the
 * root and read, write and delete access below each organization directory. Parsing and granting
 * are split, so setPermissions can also be called directly with a flag.
 */
package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.gemstack.io.FilePath;
import nanoxml.XMLElement;

import java.io.File;
import java.io.FilePermission;

import org.bluray.ti.DiscManager;

/**
 * StandardSecurity PermissionFile parser
 * <ol>
 * <li><pre>
 * &lt;file main="false" library="true"&gt;
 * &lt;bd-bindingunitarea value="true"/&gt;
 * &lt;/file&gt;
 * </pre>
 * <li><pre>
 * &lt;file&gt;
 *  &lt;bd-bindingunitarea value="true"/&gt;
 * &lt;/file&gt;
 * </pre>
 * </ol>
 *
 */


class bdbindingunitarea extends PRFElementParser {
    /**
     * Root of the binding unit area, read once at class load from the bluray.bindingunit.root
     * system property, with /bindingunit as the default.
     */
    final static String bindingunitRoot= System.getProperty("bluray.bindingunit.root", "/bindingunit");
    /**
     * Without a trailing /- this grants read on the root path itself, not on anything beneath it;
     * every permission set shares this one instance.
     */
    static final FilePermission buFilePermission = new FilePermission(bindingunitRoot, "read");
    private CoreAppId appId = null;

    /**
     * Constructor
     */
    public bdbindingunitarea(CoreAppId id) {
        super("bd-bindingunitarea");
        appId = id;
    }

    /**
     * parse the bd-bindingunitarea element and its sub 	
     * element and add permissions to <code>PermissionSet</code>.
     * @param elem The <code>bd-bindingunitarea</code> element of 
     *             the PermissionFile
     * @param ps The <code>PermissionSet</code> object 
     */
    public void parse(XMLElement elem, PermissionSet ps) {
        // A missing value attribute counts as true, so an empty element still grants the area.
        setPermissions(ps, elem.getBooleanAttribute("value", "true", "false", true));
    }

    /**
     * Create permissions
     * 
     * @param ps Permission Set object
     */
    public void setPermissions(PermissionSet ps, boolean value) {
        if (value) {
            // Hex with no leading zeros, e.g. OID 0x00000abc gives abc; the directory paths and
            // the permission paths both use this form, so they must match.
            String oidStr = Integer.toHexString(appId.getOID());
            String buoid = RootCertManager.getDiscOID();
            String discId = DiscManager.getDiscManager().getCurrentDisc().getId();
	     
            // Create directories if not exist	
            FilePath bindingunitdir = new FilePath(bindingunitRoot);	
            bindingunitdir.mkdir();			
            FilePath d = new FilePath(bindingunitRoot + "/" + oidStr);
            d.mkdir();
            d = new FilePath(bindingunitRoot + "/" + oidStr + "/" + discId);
            d.mkdir();
            // The disc organization's area is handled only when the root certificate manager gives
            // an OID that differs from the application's, so the same directories and grants are
            // not repeated.
            if(buoid != null && !oidStr.equals(buoid)){
                d = new FilePath(bindingunitRoot + "/" + buoid);
                d.mkdir();
                d = new FilePath(bindingunitRoot + "/" + buoid + "/" + discId);
                d.mkdir();
            }
            ps.add(buFilePermission);
            ps.add(new FilePermission(bindingunitRoot.substring(3), "read"));
            // A path ending in /- covers every file and directory beneath it recursively, e.g.
            // /bindingunit/abc/-; the next grant adds read and write on the abc directory itself,
            // which /- does not cover.
            ps.add(new FilePermission(bindingunitRoot+File.separator +oidStr+ File.separator+"-" , "read,write,delete"));
            ps.add(new FilePermission(bindingunitRoot+File.separator +oidStr, "read,write"));
            ps.add(new FilePermission(bindingunitRoot.substring(3)+File.separator +oidStr+ File.separator+"-" , "read,write,delete"));
            ps.add(new FilePermission(bindingunitRoot.substring(3)+File.separator +oidStr, "read,write"));	
            if(buoid != null && !oidStr.equals(buoid)){
                ps.add(new FilePermission(bindingunitRoot+File.separator + buoid + File.separator+"-" , "read,write,delete"));
                ps.add(new FilePermission(bindingunitRoot+File.separator + buoid , "read,write"));
                ps.add(new FilePermission(bindingunitRoot.substring(3)+File.separator + buoid + File.separator+"-" , "read,write,delete"));
                ps.add(new FilePermission(bindingunitRoot.substring(3)+File.separator + buoid , "read,write"));
            }
        }	
    }
}
