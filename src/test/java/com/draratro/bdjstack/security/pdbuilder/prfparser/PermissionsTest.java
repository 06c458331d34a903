/*
 * Tests how permission request files in an app jar become permissions, and what the player then
 * lets xlets do. A one-time setup builds a disc with organization 3 and a fixed 16-byte id, a key
 * store with app keys and a grantor key, and temporary persistent and binding unit folders, and
 * sets those roots as system properties. The helpers turn a request file, an optional signed
 * credential and the grantor's chain into jar entries, and parse writes them to a fresh jar and
 * hands it to PRFParser for APP. Later tests check the implies rules of the permission classes
 * directly, and run xlets through Player and match the lines they print.
 */
package com.draratro.bdjstack.security.pdbuilder.prfparser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.draratro.bdjstack.security.BdjPolicyImpl;
import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.bdjstack.security.xlets.PermissionXlet;
import com.draratro.bdjstack.security.xlets.ReadXlet;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.gemstack.io.factories.ps.PersistentStoragePermission;
import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PermissionCollection;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.tv.service.selection.SelectPermission;
import javax.tv.service.selection.ServiceContextPermission;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Permission request files of a signed app (organization 1, app 4001) on a disc of organization
 * 3, with credentials of grantor 2 signed by its key that chains to the disc root; the permission
 * rules; and a player run of a signed and an unsigned xlet.
 */
public class PermissionsTest {
    /**
     * Static because makeDisc runs once per class and keeps its disc, keys and storage folders
     * here; the folder lasts until the class's last test has run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final CoreAppId APP = new CoreAppId(1, 0x4001);
    /**
     * makeDisc parses this hex string into the disc's 16 id bytes, and the tests use the string
     * itself as the folder name under each binding unit organization.
     */
    static final String DISC_ID = "00112233445566778899aabbccddeeff";
    /**
     * Grantor 2's shared file, relative to a storage root; credentials name it, and tests resolve
     * it against both the binding unit root and the persistent storage root.
     */
    public static final String SHARED = "2/" + DISC_ID + "/shared.txt";
    /**
     * Expiry for credentials that must still be valid; the expired case uses 01/01/2000 in the
     * same form.
     */
    public static final String FUTURE = "31/12/2099";
    /**
     * Shared by all tests and set once in makeDisc; ps and bu hold plain folder paths, while the
     * system properties give the same folders with an /OS prefix.
     */
    static Disc disc;
    static File keys;
    static PrivateKey key;
    static Certificate[] chain;
    static String ps;
    static String bu;

    @BeforeClass
    public static void makeDisc() throws Exception {
        disc = new Disc(tmp.newFolder("disc")).id(3, HexFormat.of().parseHex(DISC_ID));
        // A key store with password "password"; the grantor key added next is the key the
        // credentials are signed with.
        keys = disc.signingKeys(tmp.newFolder("keys"), "1");
        Disc.key(keys, "grantor", "2");
        KeyStore store = KeyStore.getInstance(keys, "password".toCharArray());
        key = (PrivateKey)store.getKey("grantor", "password".toCharArray());
        // The grantor's chain, end certificate first; credential hashes its last certificate, and
        // entries stores the whole chain as grantor.crt.
        chain = store.getCertificateChain("grantor");
        ps = tmp.newFolder("ps").getPath();
        bu = tmp.newFolder("bu").getPath();
        // The roots are set before any parse because parsing creates folders under them; the tests
        // compare FilePermissions on the plain paths and storage permissions on the /OS form.
        System.setProperty("bluray.vfs.root", disc.root + "/");
        System.setProperty("dvb.persistent.root", "/OS" + ps);
        System.setProperty("bluray.bindingunit.root", "/OS" + bu);
    }

    public static String prf(String body) {
        // Wraps a body in a request file for org 1 and app 0x4001, the same ids as APP and as the
        // entry name bd.00000001.4001.perm.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<permissionrequestfile orgid=\"0x00000001\" appid=\"0x4001\">" + body + "</permissionrequestfile>";
    }

    /**
     * A credential of grantor 2 granting read of SHARED until the date, its signature made as
     * CredentialSignature documents, over the date and the signed name.
     */
    public static String credential(String date, String signedName, PrivateKey signer, Certificate[] certs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The signed bytes, in this order: the ids 1 and 0x4001, grantor 2, the date, a one-byte
        // value, the signed name, then the SHA-1 of the chain's last certificate; the signature
        // only matches when this same sequence is hashed.
        out.writeInt(1);
        out.writeShort(0x4001);
        out.writeInt(2);
        out.writeUTF(date);
        out.writeByte(1);
        // signedName can differ from the file name the XML declares (SHARED); that mismatch is one
        // of the refused cases.
        out.writeUTF(signedName);
        out.write(MessageDigest.getInstance("SHA-1").digest(certs[certs.length - 1].getEncoded()));
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(signer);
        s.update(bytes.toByteArray());
        return "<bd-bindingunitareacredential><grantoridentifier id=\"0x00000002\"/>"
            + "<expirationdate date=\"" + date + "\"/><filename read=\"true\">" + SHARED + "</filename>"
            + "<signature>" + Base64.getEncoder().encodeToString(s.sign()) + "</signature>"
            + "<certchainfileid>grantor.crt</certchainfileid></bd-bindingunitareacredential>";
    }

    /**
     * The app's jar entries: the permission request file, the grantor's chain beside it, and more.
     */
    public static Object[] entries(String prf, Certificate[] certs, Object... more) throws Exception {
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        for (int i = 0; i < certs.length; i++) {
            der.write(certs[i].getEncoded());
        }
        // Arrays.copyOf pads the four fixed items with nulls up to 4 + more.length, and arraycopy
        // fills the tail, so the name/content pairs stay in order; two extra items give a six-item
        // array.
        Object[] e = Arrays.copyOf(new Object[] { "bd.00000001.4001.perm", prf.getBytes("UTF-8"),
                                                  "grantor.crt", der.toByteArray() }, 4 + more.length);
        System.arraycopy(more, 0, e, 4, more.length);
        return e;
    }

    /**
     * Each call writes a new temporary file, so tests never share a jar.
     */
    static URL jar(String prf, Certificate[] certs) throws Exception {
        File f = tmp.newFile();
        Disc.writeJar(f, null, entries(prf, certs));
        return f.toURI().toURL();
    }

    /**
     * Every parse ships the grantor's own chain as grantor.crt and is done for APP.
     */
    static PermissionCollection parse(String prf) throws Exception {
        return PRFParser.parse(jar(prf, chain), APP);
    }

    @Test
    public void eachElementGrantsItsPermissionsAndMakesItsFolders() throws Exception {
        // The unknown element must be skipped, not raise. The file element grants the app's folder
        // ps/1/4001. The binding unit area grants the folders of orgs 1 and 3 under the disc id,
        // but not org 2's. servicesel grants selection only with the own action.
        PermissionCollection pc = parse(prf("<file value=\"true\"/><bd-bindingunitarea/><servicesel/><unknown/>"));
        assertTrue(new File(ps, "1/4001").isDirectory());
        assertTrue(pc.implies(new FilePermission(ps + "/1/4001/f", "read,write,delete")));
        assertTrue(new File(bu, "1/" + DISC_ID).isDirectory() && new File(bu, "3/" + DISC_ID).isDirectory());
        assertTrue(pc.implies(new FilePermission(bu + "/1/" + DISC_ID + "/f", "read,write,delete")));
        assertTrue(pc.implies(new FilePermission(bu + "/3/" + DISC_ID + "/f", "read,write,delete")));
        assertFalse(pc.implies(new FilePermission(bu + "/2/" + DISC_ID + "/f", "read")));
        assertTrue(pc.implies(new SelectPermission("bd://1.PLAYLIST:00001", "own")));
        assertTrue(pc.implies(new SelectPermission("stop", "own")));
        assertFalse(pc.implies(new SelectPermission("stop", "*")));

        // Elements with value false grant nothing, so the collection has no elements at all.
        pc = parse(prf("<file value=\"false\"/><servicesel value=\"false\"/>"));
        assertFalse(pc.elements().hasMoreElements());
    }

    @Test
    public void credentialGrantsTheGrantorsFile() throws Exception {
        PermissionCollection pc = parse(prf(credential(FUTURE, SHARED, key, chain)));
        // The credential gives read only, on the real binding unit path.
        assertTrue(pc.implies(new FilePermission(bu + "/" + SHARED, "read")));
        assertFalse(pc.implies(new FilePermission(bu + "/" + SHARED, "write")));
        // The same file through persistent storage is checked with the /OS-prefixed path and
        // action 1.
        assertTrue(pc.implies(new PersistentStoragePermission("/OS" + ps + "/" + SHARED, 1)));
        // The parse records the grantor's digest for this app and file; the binding unit path
        // built from it, with its three-character /OS prefix cut, must now hold the grantor's
        // folder under the disc id.
        String digest = RootCertManager.getGrantorDigest(APP, "/" + SHARED);
        assertNotNull(digest);
        assertTrue(new File(RootCertManager.createNewBuPath(digest).substring(3), "2/" + DISC_ID).isDirectory());
        // Without the binding unit root property, the credential's path falls back to
        // /bindingunit; finally restores the property because the class's other tests read it.
        System.clearProperty("bluray.bindingunit.root");
        try {
            assertTrue(parse(prf(credential(FUTURE, SHARED, key, chain))).implies(new FilePermission("/bindingunit/" + SHARED, "read")));
        } finally {
            System.setProperty("bluray.bindingunit.root", "/OS" + bu);
        }
    }

    @Test
    public void credentialExpiredBadlySignedNotChainedToTheKeyStoreOrNotTheGrantorsGrantsNothing() throws Exception {
        Disc other = new Disc(tmp.newFolder());
        KeyStore foreign = KeyStore.getInstance(other.signingKeys(tmp.newFolder(), "2"), "password".toCharArray());
        Certificate[] foreignChain = foreign.getCertificateChain("app");
        KeyStore store = KeyStore.getInstance(keys, "password".toCharArray());
        Certificate[] appChain = store.getCertificateChain("app");
        // Each jar differs from the valid case in one way: it is signed with the app key and ships
        // the app chain; it expires 01/01/2000; its signature covers other.txt while the XML names
        // SHARED; or its key and chain come from a second key store with another root.
        URL[] refused = {
            jar(prf(credential(FUTURE, SHARED, (PrivateKey)store.getKey("app", "password".toCharArray()), appChain)), appChain),
            jar(prf(credential("01/01/2000", SHARED, key, chain)), chain),
            jar(prf(credential(FUTURE, "2/" + DISC_ID + "/other.txt", key, chain)), chain),
            jar(prf(credential(FUTURE, SHARED, (PrivateKey)foreign.getKey("app", "password".toCharArray()),
                               foreignChain)), foreignChain) };
        for (int i = 0; i < refused.length; i++) {
            // The index in the message tells which case still granted read.
            PermissionCollection pc = PRFParser.parse(refused[i], APP);
            assertFalse("credential " + i, pc.implies(new FilePermission(bu + "/" + SHARED, "read")));
        }
    }

    @Test
    public void missingMalformedOrAnotherAppsFileRaises() throws Exception {
        // A jar with no entries, so it has no request file.
        final File empty = tmp.newFile();
        Disc.writeJar(empty, null);
        assertThrows(Exception.class, () -> PRFParser.parse(empty.toURI().toURL(), APP));
        // The unclosed element makes the XML malformed.
        assertThrows(Exception.class, () -> parse(prf("<file>")));
        // Only the appid attribute holds 0x4001 (the orgid is 0x00000001), so the file now claims
        // app 0x4002 while it is parsed for APP.
        assertThrows(Exception.class, () -> parse(prf("").replace("0x4001", "0x4002")));
    }

    @Test
    public void permissionsImplyTheirPathsAndActions() throws Exception {
        // Worked paths: a trailing - covers everything below /OS/ps/2 but not the folder itself,
        // while * covers only direct children such as /OS/ps/2/a, not /OS/ps/2/a/b.
        PersistentStoragePermission below = new PersistentStoragePermission("/OS/ps/2/-", 3);
        PersistentStoragePermission inside = new PersistentStoragePermission("/OS/ps/2/*", 1);
        // Actions behave as sets: 3 covers 2, but the * permission with 1 does not cover 3.
        assertTrue(below.implies(new PersistentStoragePermission("/OS/ps/2/a/b", 2)));
        assertFalse(below.implies(new PersistentStoragePermission("/OS/ps/2", 1)));
        assertTrue(inside.implies(new PersistentStoragePermission("/OS/ps/2/a", 1)));
        assertFalse(inside.implies(new PersistentStoragePermission("/OS/ps/2/a/b", 1)));
        assertFalse(inside.implies(new PersistentStoragePermission("/OS/ps/2/a", 3)));
        // * with * covers any name and action, but the own action does not cover *.
        assertTrue(new ServiceContextPermission("*", "*").implies(new ServiceContextPermission("access", "own")));
        assertFalse(new ServiceContextPermission("access", "own").implies(new ServiceContextPermission("access", "*")));
        // The null is cast so that CodeSource(URL, Certificate[]) is chosen over the CodeSigner[]
        // constructor; the policy gives code from a jar under java.home/lib/ext AllPermission.
        CodeSource ext = new CodeSource(new File(System.getProperty("java.home"), "lib/ext/a.jar").toURI().toURL(), (Certificate[])null);
        assertTrue(new BdjPolicyImpl().getPermissions(ext).implies(new AllPermission()));
    }

    /**
     * The player hands on the BD-J object's file access info after its application cache (whose
     * list setFileAccessInfoPaths empties): the named directory is readable, another is not, and
     * the cached jar stays readable.
     */
    @Test
    public void fileAccessInfoLetsAnXletReadItsDirectories() throws Exception {
        Disc d = new Disc(tmp.newFolder());
        // One one-byte file per directory; read.txt lists their absolute paths, one a line, for
        // ReadXlet to open.
        String[] files = { "BDMV/STREAM/00000.m2ts", "BDMV/PLAYLIST/00000.mpls", "BDMV/JAR/00002.jar" };
        String read = "";
        for (int i = 0; i < files.length; i++) {
            new File(d.root, files[i]).getParentFile().mkdirs();
            Files.write(new File(d.root, files[i]).toPath(), new byte[1]);
            read += d.root + "/" + files[i] + "\n";
        }
        d.jar("00001", null, ReadXlet.class, "read.txt", read.getBytes());
        // The xlet runs from jar 00001 as org 1, app 1, with jar 00002 named as the application
        // cache and BDMV/STREAM as the file access directory.
        Player p = Player.run(d.root, Arrays.asList(), "--xlet", "00001:" + ReadXlet.class.getName() + ":1:1",
                              "--appcache", "00002", "--fileaccess", "BDMV/STREAM");
        // The order follows read.txt: the stream file allowed, the playlist refused, the cached
        // jar allowed.
        assertTrue(p.toString(), p.out.contains("READ " + d.root + "/" + files[0] + " ALLOWED\nREAD " + d.root + "/"
            + files[1] + " REFUSED\nREAD " + d.root + "/" + files[2] + " ALLOWED\n"));
    }

    @Test
    public void signedXletGetsWhatItsFileGrantsAndUnsignedOnlyTheDefaults() throws Exception {
        // Port 0 picks a free loopback port. The request file grants connect to granted's port
        // only, so other is a port with no grant.
        ServerSocket granted = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerSocket other = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The grantor's shared file must exist in org 2's binding unit folder for the credential
        // read to succeed.
        new File(bu, "2/" + DISC_ID).mkdirs();
        Files.write(new File(bu, SHARED).toPath(), "shared".getBytes());
        // Paths and ports handed to PermissionXlet as permission.properties: its own storage
        // folders, another org's file, the credential's file and both ports.
        String conf = "ps=" + ps + "/1/4001\nbu=" + bu + "/1/" + DISC_ID + "\nbuOther=" + bu + "/2/" + DISC_ID
            + "/other.txt\ncredential=" + bu + "/" + SHARED + "\ngranted=" + granted.getLocalPort()
            + "\nother=" + other.getLocalPort() + "\n";
        String network = "<network><host action=\"connect\">localhost:" + granted.getLocalPort() + "</host></network>";
        // The signed jar holds the request file (file, network, binding unit area and credential)
        // and the grantor chain, next to the xlet and its properties.
        File signed = disc.jar("00001", null, entries(prf("<file/>" + network + "<bd-bindingunitarea/>"
                                                          + credential(FUTURE, SHARED, key, chain)), chain,
                                                      PermissionXlet.class, "permission.properties", conf.getBytes()));
        // Only jar 00001 is signed. Jar 00002 has no request file, and its properties point at app
        // 1's storage folder, so it runs as an unsigned xlet.
        Disc.sign(signed, keys, "app");
        disc.jar("00002", null, PermissionXlet.class, "permission.properties",
                 conf.replace("/1/4001", "/1/1").getBytes());
        String xlet = PermissionXlet.class.getName();
        // The storage roots go to the player as JVM options, in the same /OS form as here.
        Player p = Player.run(disc.root, Arrays.asList("-Ddvb.persistent.root=/OS" + ps, "-Dbluray.bindingunit.root=/OS" + bu),
                              "--xlet", "00001:" + xlet + ":1:4001", "--xlet", "00002:" + xlet + ":1:1");
        // The sockets are closed after the run and before the asserts, so a failing assert leaves
        // no listener open.
        granted.close();
        other.close();
        // Both xlets' output, in launch order. The signed one is allowed storage, its granted
        // port, its own binding unit folder and credential read, but refused the other port, the
        // other org's file and credential write. The unsigned one is refused all eight.
        assertTrue(p.toString(), p.out.contains("PS WRITE ALLOWED\nPS READ ALLOWED\nCONNECT GRANTED ALLOWED\n"
            + "CONNECT OTHER REFUSED\nBU WRITE ALLOWED\nBU OTHER ORG REFUSED\nCREDENTIAL READ ALLOWED\n"
            + "CREDENTIAL WRITE REFUSED\nLAUNCHED " + xlet + "\nPS WRITE REFUSED\nPS READ REFUSED\n"
            + "CONNECT GRANTED REFUSED\nCONNECT OTHER REFUSED\nBU WRITE REFUSED\nBU OTHER ORG REFUSED\n"
            + "CREDENTIAL READ REFUSED\nCREDENTIAL WRITE REFUSED\nLAUNCHED " + xlet + "\n"));
    }
}
