package com.draratro.bdjstack.security.pdbuilder.support;

import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.gemstack.io.factories.ps.PSAttributes;

import java.io.File;

/**
 * An application's persistent storage folder on the host: <persistent root>/<oid hex>/<aid hex>,
 * both ids in lowercase hex without leading zeros.
 */
public class PsDirectory {
    /**
     * Makes the folder and its missing parents; an existing folder is left as it is. The
     * application owns its folder (persistent storage attributes).
     */
    public static void create(CoreAppId id) {
        new File(RootCertManager.getOriginalPersistentRoot() + File.separator
                 + Integer.toHexString(id.getOID()) + File.separator
                 + Integer.toHexString(id.getAID())).mkdirs();
        PSAttributes.createDefaultAttributes(System.getProperty("dvb.persistent.root", "/OS/persistent") + "/"
                 + Integer.toHexString(id.getOID()) + "/" + Integer.toHexString(id.getAID()), id);
    }
}
