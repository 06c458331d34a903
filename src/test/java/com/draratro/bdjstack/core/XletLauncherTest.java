/*
 * Builds discs out of jars of the test xlets, runs the player with --xlet arguments and checks its
 * printed output. The first test follows an unsigned xlet through class loading by Class-Path and
 * by INDEX.LIST until it is destroyed and cleaned up. The second checks that a signed jar does not
 * supply an unsigned class that was added later, and that a launch under a different organization
 * id fails. addEntry is shared with BDJarVerifierTest.
 */
package com.draratro.bdjstack.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draratro.bdjstack.core.xlets.ClassPathHelper;
import com.draratro.bdjstack.core.xlets.Intruder;
import com.draratro.bdjstack.core.xlets.LaunchXlet;
import com.draratro.bdjstack.core.xlets.SignedXlet;
import com.draratro.bdjstack.core.xlets.indexed.IndexedHelper;
import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Launches and destroys xlets of hand-made discs on the player stand-in.
 */
public class XletLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unsignedXletLoadsFromItsJarsAndIsDestroyed() throws Exception {
        Disc disc = new Disc(tmp.newFolder());
        // 00001.jar holds the xlet and hello.txt, and its manifest's Class-Path names 00002.jar.
        disc.jar("00001", Disc.manifest("Class-Path", "00002.jar"), LaunchXlet.class,
                 "com/draratro/bdjstack/core/xlets/hello.txt", "hello".getBytes());
        // The INDEX.LIST of 00002.jar maps the indexed package to 00003.jar, the only route by
        // which IndexedHelper can be found.
        disc.jar("00002", null, ClassPathHelper.class, "META-INF/INDEX.LIST",
                 "JarIndex-Version: 1.0\n\n00003.jar\ncom/draratro/bdjstack/core/xlets/indexed\n".getBytes());
        disc.jar("00003", null, IndexedHelper.class);
        String xlet = LaunchXlet.class.getName();
        // Each --xlet value is jar:class:org id:app id, with the ids in hex, and the IDS line
        // expects them back unchanged as 1a2b and 2c.
        Player p = Player.run(disc.root, Collections.<String>emptyList(), "--xlet", "00001:" + xlet + ":1a2b:2c");
        // The lines must appear in this order: ids from initXlet, then the resource, both helper
        // classes, a Subject that cannot be seen, and finally the launch.
        assertTrue(p.toString(), p.out.contains("IDS 1a2b 2c\nRESOURCE hello\nCLASSES classpath indexed\n"
                                                + "SUBJECT HIDDEN\nLAUNCHED " + xlet + "\n"));
        // Destruction is unconditional, and the cleanup registered in initXlet runs for the xlet's
        // own app key.
        assertTrue(p.toString(), p.out.contains("DESTROY XLET true\nCLEANUP true state 1\nDESTROYED " + xlet));
    }

    @Test
    public void signedXletLoadsOnlySignedClassesOfItsOrganization() throws Exception {
        Disc disc = new Disc(tmp.newFolder());
        File jar = disc.jar("00004", null, SignedXlet.class);
        // Signed with keys made for organization 1a2b; Intruder goes in afterward, outside the
        // signature.
        Disc.sign(jar, disc.signingKeys(tmp.newFolder(), "1a2b"), "app");
        addEntry(jar, Intruder.class);
        String xlet = SignedXlet.class.getName();
        // The same jar and class are launched twice, first as organization 1a2b and then as 1a2c.
        Player p = Player.run(disc.root, Collections.<String>emptyList(),
                              "--xlet", "00004:" + xlet + ":1a2b:4001", "--xlet", "00004:" + xlet + ":1a2c:4001");
        // The first launch runs but refuses Intruder; the second, under an organization other than
        // the signer's, is expected to fail.
        assertTrue(p.toString(), p.out.contains("UNSIGNED REFUSED\nLAUNCHED " + xlet + "\nLAUNCH FAILED " + xlet));
        assertFalse(p.toString(), p.out.contains("UNSIGNED LOADED"));
    }

    /**
     * Rewrites the jar with the class added as a plain entry, so a signed jar keeps its signature
     * and the class is not covered by it.
     */
    static void addEntry(File jar, Class c) throws IOException {
        // Writes to a sibling file and then renames it over the original, so the jar is never read
        // and written at once.
        File copy = new File(jar.getPath() + ".new");
        ZipFile in = new ZipFile(jar);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy));
        for (Enumeration e = in.entries(); e.hasMoreElements();) {
            ZipEntry entry = (ZipEntry)e.nextElement();
            // Each entry is copied under its name only, so its bytes, including the manifest and
            // signature files, stay as they were.
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(in.getInputStream(entry).readAllBytes());
        }
        // The class file's path inside a jar, for example
        // com/draratro/bdjstack/core/xlets/Intruder.class.
        String name = c.getName().replace('.', '/') + ".class";
        out.putNextEntry(new ZipEntry(name));
        // The class bytes come from the test's own class loader, so the class is added exactly as
        // it was compiled.
        out.write(c.getClassLoader().getResourceAsStream(name).readAllBytes());
        out.close();
        in.close();
        copy.renameTo(jar);
    }
}
