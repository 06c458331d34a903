package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.bdjstack.security.cert.RootCertManager;
import nanoxml.XMLElement;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * &lt;certchainfileid&gt;grantor.crt&lt;/certchainfileid&gt;: names the file, beside the
 * permission request file, that holds the grantor's certificate chain: X.509 certificates (DER or
 * PEM, one after another) from the grantor's own to one that is, or is signed by, a certificate
 * of the root key store.
 */
class CredentialCertChainFileId {
    private String fileName;
    private Certificate[] chain;

    CredentialCertChainFileId(XMLElement elem) {
        fileName = elem.getContent().trim();
    }

    /**
     * Reads the grantor's chain and gives the public key of its first certificate. Throws when the
     * file cannot be read, a certificate is not signed by the next one, or the last does not end
     * in the root key store.
     */
    PublicKey getPublicKey(String prfUrl, int grantorId) throws Exception {
        URLConnection connection = new URL(new URL(prfUrl), fileName).openConnection();
        connection.setUseCaches(false);
        InputStream in = connection.getInputStream();
        Collection certs;
        try {
            certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
        } finally {
            in.close();
        }
        chain = (Certificate[])certs.toArray(new Certificate[certs.size()]);
        for (int i = 0; i + 1 < chain.length; i++) {
            chain[i].verify(chain[i + 1].getPublicKey());
        }
        if (!RootCertManager.inKeyStore(new Certificate[] { chain[chain.length - 1] })) {
            throw new SecurityException("credential chain does not end in the root key store");
        }
        return chain[0].getPublicKey();
    }

    /**
     * The last certificate of the grantor's chain that getPublicKey read.
     */
    Certificate getRootCertificate(int grantorId) {
        return chain[chain.length - 1];
    }
}
