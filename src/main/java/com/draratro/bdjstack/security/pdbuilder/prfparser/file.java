package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.bdjstack.security.pdbuilder.support.PsDirectory;
import com.draratro.gemstack.core.CoreAppId;
import nanoxml.XMLElement;

import java.io.File;
import java.io.FilePermission;

/**
 * StandardSecurity PermissionFile parser
 * <ol>
 * <li><pre>
 * &lt;file main="false" library="true"&gt;
 * &lt;file value="true"/&gt;
 * &lt;/file&gt;
 * </pre>
 * <li><pre>
 * &lt;file&gt;
 *  &lt;file value="true/false"/&gt;
 * &lt;/file&gt;
 * </pre>
 * </ol>
 *
 */


class file extends PRFElementParser {
    private CoreAppId appId = null;
    /**
     * Both static fields are overwritten by every constructor, so all instances share the values
     * from the latest one.
     */
    private static String persistentRoot;
    private static FilePermission psFilePermission;
    /**
     * Constructor
     */
    public file(CoreAppId id) {
        super("file");
        appId = id;
        persistentRoot = RootCertManager.getOriginalPersistentRoot();
        // Recursive access below the persistent root. The root directory itself is not covered by
        // the "-" form.
        psFilePermission = new FilePermission(persistentRoot + File.separator+ "-" , "read,write,delete");
    }

    /**
     * parse the file element and its sub 	
     * element and add permissions to <code>PermissionSet</code>.
     * @param elem The <code>file</code> element of 
     *             the PermissionFile
     * @param ps The <code>PermissionSet</code> object 
     */
    public void parse(XMLElement elem, PermissionSet ps) {
        // A missing value attribute counts as true.
        setPermissions(ps, elem.getBooleanAttribute("value", "true", "false", true));
    }

    /**
     * Create permissions
     * 
     * @param ps Permission Set object
     */
    public void setPermissions(PermissionSet ps, boolean value) {
        if (value) {
            // Create directories if not exist	
            PsDirectory.create(appId);
            ps.add(psFilePermission);
            // Same grant on the root with its first three characters removed. A root shorter than
            // three characters throws.
            ps.add(new FilePermission(persistentRoot.substring(3) + File.separator+ "-" , "read,write,delete")); 
        }
        return;
    }
}
