package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.bdjstack.security.cert.RootCertManager;
import nanoxml.XMLElement;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.StringTokenizer;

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
     * file cannot be read, a certificate is not signed by the next one, the last does not end in
     * the root key store, or the first is not the grantor's: its subject has no O= whose text after
     * its last '.' is hex equal to grantorId (the rule XletClassLoader applies to an app's signer).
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
        StringTokenizer st = new StringTokenizer(((X509Certificate)chain[0]).getSubjectDN().getName(), ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int dotIndex = token.lastIndexOf('.');
            if ((token.startsWith("O=") || token.startsWith(" O=")) && dotIndex != -1
                && (int)Long.parseLong(token.substring(dotIndex + 1), 16) == grantorId) {
                return chain[0].getPublicKey();
            }
        }
        throw new SecurityException("credential chain is not the grantor's");
    }

    /**
     * The last certificate of the grantor's chain that getPublicKey read.
     */
    Certificate getRootCertificate(int grantorId) {
        return chain[chain.length - 1];
    }
}
