/*
 * Checks that BDJarVerifier counts an entry as verified only when the jar's signature covers it,
 * and that checkSigAlg accepts a jar signed through Disc.sign but rejects one signed with
 * jarsigner's default digest.
 */
package com.draratro.bdjstack.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draratro.bdjstack.core.xlets.Intruder;
import com.draratro.testing.Disc;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BDJarVerifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void knowsSignedEntriesAndSha1Signatures() throws Exception {
        Disc disc = new Disc(tmp.newFolder());
        File ks = disc.signingKeys(tmp.newFolder(), "1");
        File sha1 = disc.jar("00001", null, "a.txt", "a".getBytes());
        Disc.sign(sha1, ks, "app");
        // Intruder is added after signing, so it is in the jar but outside the signature.
        XletLauncherTest.addEntry(sha1, Intruder.class);
        BDJarVerifier v = new BDJarVerifier(sha1.toURI().toURL());
        assertTrue(v.isVerifiedEntry("a.txt"));
        // Both an entry outside the signature and an entry that does not exist give false.
        assertFalse(v.isVerifiedEntry("com/draratro/bdjstack/core/xlets/Intruder.class"));
        assertFalse(v.isVerifiedEntry("missing.txt"));
        assertTrue(v.checkSigAlg());

        // jarsigner's default digest is SHA-256
        File sha256 = disc.jar("00002", null, "a.txt", "a".getBytes());
        // Runs the JDK's jarsigner with the same keystore and alias but no digest option; an exit
        // code of 0 shows that signing worked.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/jarsigner", "-keystore",
                     ks.getPath(), "-storepass", "password", sha256.getPath(), "app").redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        assertTrue(new BDJarVerifier(sha256.toURI().toURL()).isVerifiedEntry("a.txt"));
        // The entry still counts as verified, but the digest algorithm is refused.
        assertFalse(new BDJarVerifier(sha256.toURI().toURL()).checkSigAlg());
    }
}
