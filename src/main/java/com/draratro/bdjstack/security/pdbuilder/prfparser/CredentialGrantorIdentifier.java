/*
 * Holds the grantor organization id read from the element's hex id attribute; it grants no
 * permission, and CredentialSignature writes it with writeInt into the bytes the signature covers.
 */
package com.draratro.bdjstack.security.pdbuilder.prfparser;

import nanoxml.XMLElement;

import java.security.Permission;

/**
 * &lt;grantoridentifier id="0x00000002"/&gt;: the organization that grants the credential.
 */
class CredentialGrantorIdentifier implements CredentialElement {
    private int id;

    CredentialGrantorIdentifier(XMLElement elem) {
        // "0x00000002" gives 2, the same int form CoreAppId uses for organization ids.
        id = PRFParser.parseHex(elem.getStringAttribute("id"));
    }

    int getId() {
        return id;
    }

    public Permission grantPermission() {
        return null;
    }
}
