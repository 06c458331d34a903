/*
 * Verifies a signed bd-bindingunitareacredential element and then grants the application access to
 * named files in another binding unit area. parse reads the children in a fixed order: grantor
 * identifier, expiration date, any filename entries, the signed permissions element, and the
 * certificate chain file id. It checks expiry and the signature against the grantor's key, then
 * adds each element's own permission. For each filename it records the grantor digest with
 * RootCertManager, adds file and persistent storage permissions under the digest-based path and
 * the plain root, and creates the directories.
 */
package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.bdjstack.security.util.BASE64;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.gemstack.io.FilePath;
import com.draratro.gemstack.io.factories.ps.PersistentStoragePermission;
import nanoxml.XMLElement;

import java.io.FilePermission;
import java.security.MessageDigest;
import java.security.Permission;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * StandardSecurity PermissionFile parser
 * <ol>
 * <li><pre>
 * &lt;file main="false" library="true"&gt;
 * &lt;bd-bindingunitareacredential&gt;
 * </pre>
 * <li><pre>
 * &lt;file&gt;
 *  &lt;bd-bindingunitareacredential&gt;
 * &lt;/file&gt;
 * </pre>
 * </ol>
 *
 */


class bdbindingunitareacredential extends PRFElementParser {

    private String prfUrl;
    private CoreAppId id;
    /**
     * Constructor
     */
    public bdbindingunitareacredential(String prfUrl,CoreAppId id) {
        super("bd-bindingunitareacredential");
        this.prfUrl = prfUrl;
        this.id = id;
    }

    /**
     * parse the bd-bindingunitareacredential element and its sub 	
     * element and add permissions to <code>PermissionSet</code>.
     * @param credential The <code>bd-bindingunitareacredential</code> element of 
     *             the PermissionFile
     * @param ps The <code>PermissionSet</code> object 
     */
    public void parse(XMLElement credential,PermissionSet ps) {
        // Any exception, including a missing child or a failed expiry or signature check, ends
        // parsing quietly; permissions added to ps before the failure stay in it.
        try {
            XMLElement permissions = null;
            Enumeration enumeration = credential.enumerateChildren();
            ArrayList elements = new ArrayList();
            ArrayList filenameArray = new ArrayList();
            CredentialGrantorIdentifier grantorIdentifierElement 
                = new CredentialGrantorIdentifier((XMLElement)enumeration.nextElement());
            elements.add(grantorIdentifierElement);

            // add expiration date check
            CredentialExpirationDate expirationDateElement = new CredentialExpirationDate((XMLElement)enumeration.nextElement());
            expirationDateElement.verify();
            elements.add(expirationDateElement);

            // Collects filename entries until the first other child, which is taken as the signed
            // permissions element; running out of children throws and ends parsing through the
            // catch below.
            while (true) {
                XMLElement e = (XMLElement)enumeration.nextElement();
                if("filename".equals(e.getName())){
                    CredentialFileName fn = new CredentialFileName(e, true);
                    elements.add(fn);
                    filenameArray.add(fn);
                }else{
                    permissions = e;
                    break;
                }
            }

            CredentialSignature signature = new CredentialSignature(permissions,true);
            CredentialCertChainFileId certChain = 
                new CredentialCertChainFileId((XMLElement)enumeration.nextElement());
            PublicKey key = certChain.getPublicKey(prfUrl,grantorIdentifierElement.getId());
            // The digest of the grantor's root certificate is passed to the signature check and,
            // Base64 encoded, keys the credential's path.
            byte[] digest=createGrantorDigest(certChain.getRootCertificate(grantorIdentifierElement.getId()));
            signature.verify(key,digest,id,elements);
            // Reached only after verify returns, so nothing from the credential is granted unless
            // the expiry and signature checks passed.
            addPermissions(ps,elements);
            Iterator i = filenameArray.iterator();
            while (i.hasNext()) {
                String digstr=BASE64.encode(digest);
                CredentialFileName fn = (CredentialFileName)i.next();
                String filename = fn.getFileName();
                RootCertManager.setCredentialCert(id,filename,digstr);
                String path = RootCertManager.createNewBuPath(digstr)+"/"+filename;
                String root= System.getProperty("bluray.bindingunit.root", "/OS/bindingunit");
                FilePermission fp  = new FilePermission(path, fn.getAction());
                // The persistent storage permission is skipped for a plain read under the root, or
                // for a write under the application's own OID directory; any other action or
                // location also gets a PersistentStoragePermission.
                if(!((fn.getAction().equals("read")) && path.startsWith(root))
                   && !((fn.getAction().indexOf("write")!=-1) && path.startsWith(root+"/"+Integer.toHexString(id.getOID())))){	
                    ps.add(new PersistentStoragePermission(path,fn.getActionInteger()));
                }	
                ps.add(fp);
                ps.add(new FilePermission(path.substring(3),fn.getAction()));
                ps.add(new FilePermission(root+"/"+filename,fn.getAction()));
                // With the default root /OS/bindingunit, substring(3) gives /bindingunit, so each
                // file is also granted under that shorter form.
                ps.add(new FilePermission(root.substring(3)+"/"+filename,fn.getAction()));
                createCredentialDirectory(digstr,filename);
            }
        }catch (Exception e) {
            return;
        }
    }
    /**
     * Creates the digest directory, then the OID directory from the first token of filename, then
     * a second-level directory only when a further token follows, so the last token, the file
     * itself, is never made a directory. The OID token is parsed as hex and written back out, e.g.
     * 0000abcd becomes abcd; a non-hex token stops after the digest directory.
     */
    private static void createCredentialDirectory(String digest,String filename) {
        String rootpath = RootCertManager.createNewBuPath(digest);
        FilePath rdir = new FilePath(rootpath);
        rdir.mkdir();
        try {
            StringTokenizer stok = new StringTokenizer(filename,"/");
            int oidint =(int) Long.parseLong(stok.nextToken(),16);
            FilePath oiddir = new FilePath(rootpath+"/"+Integer.toHexString(oidint));
            oiddir.mkdir();
            String adir =stok.nextToken();
            if(stok.hasMoreTokens()){
                FilePath dir=new FilePath(rootpath+"/"+Integer.toHexString(oidint)+"/"+adir);
                dir.mkdir();
            }
        }catch(NumberFormatException e) {
            return;
        }
    }
    /**
     * SHA-1 digest of the encoded certificate; on any failure the stack trace is printed and null
     * is returned.
     */
    private static byte[] createGrantorDigest(Certificate c) {
        byte[] digest=null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(c.getEncoded());
            digest = md.digest();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }    

    /**
     * Elements that return null grant nothing; the rest are added in the collection's order.
     */
    public void addPermissions(PermissionSet ps,Collection c) {
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            CredentialElement element = (CredentialElement) ite.next();
            Permission permission = element.grantPermission();
            if (permission != null) {
                ps.add(permission);	
            }	
        }		
    }
}
