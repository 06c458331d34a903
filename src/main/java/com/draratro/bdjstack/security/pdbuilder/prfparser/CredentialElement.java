package com.draratro.bdjstack.security.pdbuilder.prfparser;

import java.security.Permission;

/**
 * An element of a credential that the credential's signature covers.
 */
interface CredentialElement {
    /**
     * The permission the element grants by itself once the signature is verified, null for none.
     */
    Permission grantPermission();
}
