package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.gemstack.io.factories.ps.PersistentStoragePermission;
import nanoxml.XMLElement;

import java.security.Permission;

/**
 * &lt;filename read="true" write="false"&gt;2/&lt;disc id&gt;/file&lt;/filename&gt;: a file of
 * the grantor, relative to the storage root ("&lt;grantor oid hex&gt;/..."), and the access the
 * credential grants to it (read and write default to false).
 */
class CredentialFileName implements CredentialElement {
    private String fileName;
    private boolean read;
    private boolean write;

    /**
     * When required, an element that names no file raises IllegalArgumentException.
     */
    CredentialFileName(XMLElement elem, boolean required) {
        String content = elem.getContent();
        fileName = (content == null) ? "" : content.trim();
        if (required && fileName.length() == 0) {
            throw new IllegalArgumentException("credential filename without a name");
        }
        read = elem.getBooleanAttribute("read", "true", "false", false);
        write = elem.getBooleanAttribute("write", "true", "false", false);
    }

    String getFileName() {
        return fileName;
    }

    /**
     * "read", "write" or "read,write" (FilePermission actions); "" when neither is granted.
     */
    String getAction() {
        return read ? (write ? "read,write" : "read") : (write ? "write" : "");
    }

    /**
     * 1 read, 2 write, 3 both (PersistentStoragePermission modes).
     */
    int getActionInteger() {
        return (read ? 1 : 0) | (write ? 2 : 0);
    }

    /**
     * The file under the persistent storage root, dvb.persistent.root + "/" + the name, with the
     * granted access; the storage factories send it to the grantor's folder (RootCertManager).
     */
    public Permission grantPermission() {
        return new PersistentStoragePermission(System.getProperty("dvb.persistent.root") + "/" + fileName,
                                               getActionInteger());
    }
}
