package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.gemstack.core.CoreAppId;
import nanoxml.XMLElement;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;

/**
 * &lt;signature&gt;Base64&lt;/signature&gt;: the grantor's RSA signature with SHA-1
 * (SHA1withRSA) over these values, in this order, written as DataOutputStream writes them:
 * <ol>
 * <li>the grantee's organization id (writeInt), then its application id (writeShort);
 * <li>each credential element in its order in the file: for the grantor identifier its
 * organization id (writeInt), for the expiration date its date attribute as written (writeUTF),
 * for a file name its access, 1 read, 2 write, 3 both (writeByte), then its name (writeUTF);
 * <li>the SHA-1 digest of the grantor's root certificate (its 20 bytes).
 * </ol>
 */
class CredentialSignature {
    private byte[] signature;

    /**
     * When required, an element without content raises IllegalArgumentException.
     */
    CredentialSignature(XMLElement elem, boolean required) {
        String content = elem.getContent();
        if (content == null || content.trim().length() == 0) {
            if (required) {
                throw new IllegalArgumentException("credential without signature");
            }
            content = "";
        }
        signature = Base64.getMimeDecoder().decode(content.trim());
    }

    /**
     * Throws SecurityException when the signature is not the key's over the values above.
     */
    void verify(PublicKey key, byte[] grantorDigest, CoreAppId grantee, ArrayList elements) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(grantee.getOID());
        out.writeShort(grantee.getAID());
        for (Iterator i = elements.iterator(); i.hasNext();) {
            Object element = i.next();
            if (element instanceof CredentialGrantorIdentifier) {
                out.writeInt(((CredentialGrantorIdentifier)element).getId());
            } else if (element instanceof CredentialExpirationDate) {
                out.writeUTF(((CredentialExpirationDate)element).date);
            } else {
                CredentialFileName fn = (CredentialFileName)element;
                out.writeByte(fn.getActionInteger());
                out.writeUTF(fn.getFileName());
            }
        }
        out.write(grantorDigest);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(bytes.toByteArray());
        if (!verifier.verify(signature)) {
            throw new SecurityException("credential signature does not verify");
        }
    }
}
