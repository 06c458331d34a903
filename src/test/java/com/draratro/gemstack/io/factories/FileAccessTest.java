/*
 * Runs FileXlet and its OtherOrg class through Player and checks their printed lines for storage
 * and jar access; a second test checks that jar entry opens leave no descriptor on the jar. The
 * first test builds a disc of org 1 with a zero id, and a signed jar 00001 whose request file
 * grants persistent storage, a binding unit area and grantor 2's credential, built with
 * PermissionsTest's helpers. It adds an unsigned jar 00002 that names app 4001's file. It also
 * writes the grantor's file where the credential's digest points, so the credential read returns
 * known content.
 */
package com.draratro.gemstack.io.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.bdjstack.security.pdbuilder.prfparser.PermissionsTest;
import com.draratro.bdjstack.security.util.BASE64;
import com.draratro.gemstack.io.factories.jar.JarDescriptorFactory;
import com.draratro.gemstack.io.factories.xlets.FileXlet;
import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File access of xlets on the player stand-in, through the factory the registry gives for each
 * path: persistent storage (with attributes and a credential), binding unit storage and the
 * app's own jar.
 */
public class FileAccessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xletsUseStorageAndTheirJarThroughTheFactories() throws Exception {
        // The zero id shows as 32 zero hex digits in the binding unit path checked after the run.
        Disc disc = new Disc(tmp.newFolder()).id(1, new byte[16]);
        File keys = disc.signingKeys(tmp.newFolder(), "1");
        Disc.key(keys, "grantor", "2");
        KeyStore store = KeyStore.getInstance(keys, "password".toCharArray());
        Certificate[] chain = store.getCertificateChain("grantor");
        String credential = PermissionsTest.credential(PermissionsTest.FUTURE, PermissionsTest.SHARED,
                                                       (PrivateKey)store.getKey("grantor", "password".toCharArray()), chain);
        // Both roots carry the /OS prefix; the binding unit root points at a bu folder that the
        // test does not create.
        String ps = "/OS" + tmp.newFolder().getPath();
        String bu = "/OS" + tmp.newFolder().getPath() + "/bu";
        // The files/ entry with empty content is a directory entry; data.txt and the nested zip
        // give the jar reads something to open.
        File jar = disc.jar("00001", null, PermissionsTest.entries(
            PermissionsTest.prf("<file/><bd-bindingunitarea/>" + credential), chain, FileXlet.class,
            "files/", new byte[0], "files/data.txt", "jar data".getBytes(), "inner.zip", zip("in.txt", "zipped")));
        Disc.sign(jar, keys, "app");
        // Jar 00002 is unsigned and only names app 4001's shared.txt, as target.txt.
        disc.jar("00002", null, FileXlet.class, "target.txt", (ps + "/1/4001/shared.txt").getBytes());
        // the grantor's file, in the grantor's folder the credential leads to
        System.setProperty("dvb.persistent.root", ps);
        // The folder comes from the Base64 SHA-1 of the chain's last certificate, the same digest
        // the credential signs; cutting the three-character /OS prefix gives a real path.
        File granted = new File(RootCertManager.createNewPath(BASE64.encode(MessageDigest.getInstance("SHA-1").digest(
            chain[chain.length - 1].getEncoded()))).substring(3), PermissionsTest.SHARED);
        granted.getParentFile().mkdirs();
        Files.write(granted.toPath(), "granted".getBytes());

        // OtherOrg runs as org 2c3d, app 1.
        Player p = Player.run(disc.root, Arrays.asList("-Ddvb.persistent.root=" + ps, "-Dbluray.bindingunit.root=" + bu),
                              "--xlet", "00001:" + FileXlet.class.getName() + ":1:4001",
                              "--xlet", "00002:" + FileXlet.OtherOrg.class.getName() + ":2c3d:1");
        // RENAME prints the result, then whether a.txt and b.txt exist. CREDENTIAL must read
        // granted, the grantor's content written above, not the mine that FileXlet writes in its
        // own folder.
        assertTrue(p.toString(), p.out.contains("PS READ hello\nPS LIST [a.txt]\nPS RENAME true false true\n"
                                                + "PS DELETE true false\nPS CREDENTIAL granted\nBU READ bound\n"));
        // The write lands in org 1's folder under the zero disc id, inside the bu folder that the
        // test never made.
        assertTrue(p.toString(), new File(bu.substring(3) + "/1/00000000000000000000000000000000/bu.txt").isFile());
        // The same top-level listing is expected for /dsm/app_base/ and for the relative path ".".
        String top = "[bd.00000001.4001.perm, files, grantor.crt, inner.zip]";
        // data.txt holds "jar data": its length is 8, and after seek(2) the read gives r.
        assertTrue(p.toString(), p.out.contains("JAR STREAM jar data\nJAR RAF 8 r\nJAR ZIP [in.txt] zipped\n"
                                                + "JAR LIST [data.txt] true\nJAR ROOT true " + top + " " + top + "\n"));
        // The names come in the order FileXlet tries: output stream, rw access and zip mode 5 fail
        // with FileNotFoundException, while delete and rename fail with AccessControlException.
        assertTrue(p.toString(), p.out.contains("JAR WRITE [FileNotFoundException, FileNotFoundException, "
                                                + "FileNotFoundException, AccessControlException, AccessControlException]\n"));
        assertTrue(p.toString(), p.out.contains("OTHER ORG REFUSED can't read " + ps + "/1/4001/shared.txt\n"));
    }

    /**
     * A failed stream open and a random-access open (which reads the entry whole) leave no
     * descriptor of this VM on the jar.
     */
    @Test
    public void jarEntryOpensLeaveTheJarClosed() throws Exception {
        // Loads the native library that the bdj.native property names before the factory is used.
        System.load(System.getProperty("bdj.native"));
        File jar = tmp.newFile("00001.jar");
        Disc.writeJar(jar, null, "a.txt", "data".getBytes());
        JarDescriptorFactory factory = new JarDescriptorFactory("00001.jar", 0, ".");
        try {
            factory.getInputStreamDescriptor(0, jar.getPath() + "/missing.txt");
            fail("missing entry");
        } catch (FileNotFoundException e) {
        }
        // opened counts this process's descriptors on the jar, so 0 means nothing stayed open.
        assertEquals("after a failed stream open", 0, opened(jar));
        factory.getRandomAccessDescriptor(0, jar.getPath() + "/a.txt", "r").close();
        assertEquals("after a random-access open", 0, opened(jar));
    }

    private static int opened(File f) throws Exception {
        int n = 0;
        // Each entry of /proc/self/fd is a link to what that descriptor has open, so this count
        // needs a Linux /proc.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < fds.length; i++) {
            // Links that cannot be read, such as one for a descriptor closed since the listing,
            // are skipped.
            try {
                if (Files.readSymbolicLink(fds[i].toPath()).equals(f.toPath())) {
                    n++;
                }
            } catch (java.io.IOException e) {
            }
        }
        return n;
    }

    static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes());
        // close finishes the zip and writes its central directory, so toByteArray must come after
        // it.
        out.close();
        return bytes.toByteArray();
    }
}
