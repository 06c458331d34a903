/*
 * Runs the player for profile 5 with a properties file and -D overrides, then checks the settings
 * it prints, that it exits with 0, that it empties the old temporary directory and that it copies
 * the benchmark file.
 */
package com.draratro.bdjstack.init;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Init.start on the player stand-in for profile 5 with full 3D.
 */
public class InitStartTest {

    @Test
    public void startsProfile5With3D() throws Exception {
        // Canonical, so the paths built here match those the stack prints, such as the
        // java.io.tmpdir line.
        File dir = Files.createTempDirectory("init").toFile().getCanonicalFile();
        Disc disc = new Disc(new File(dir, "disc"));
        File ps = new File(dir, "ps");
        // A leftover file under javatmp, which must be gone after startup.
        File old = new File(ps, "javatmp/old/file");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {1});
        new File(dir, "bu").mkdirs();
        // Three known bytes, which must turn up unchanged at the copy path.
        File bench = new File(dir, "bench.bin");
        Files.write(bench.toPath(), new byte[] {1, 2, 3});
        File copy = new File(dir, "out/bench/bench.bin");
        File props = new File(dir, "stack.properties");
        // the file's level would put the temporary directory under the binding unit root: -D wins
        Files.write(props.toPath(), ("dvb.persistent.root=/OS" + ps + "\n"
            + "bluray.bindingunit.root=/OS" + dir + "/bu\n"
            + "bluray.localstorage.level=2\n"
            + "sony.bdj.benchmark.src=" + bench + "\n").getBytes());

        // The properties file comes in by -D, and the benchmark destination is given only there.
        Player p = Player.run(disc.root, Arrays.asList("-Dsony.bdjstack.properties=" + props,
            "-Dbluray.localstorage.level=0", "-Dsony.bdj.benchmark.dst=" + copy),
            "--profile", "5", "--psr24", "20");

        assertEquals(p.toString(), 0, p.exit);
        for (String line : new String[] {"bluray.profile.2=YES", "bluray.profile.5=YES",
                 "mhp.profile.interactive_broadcast=YES", "mhp.profile.internet_access=YES",
                 "aacs.bluray.online.capability=YES", "bluray.memory.images=128974848",
                 "bluray.memory.audio_plus_img=135790592", "bluray.localstorage.level=0",
                 "java.io.tmpdir=" + ps + "/javatmp"}) {
            // Each setting must be printed as a whole line of its own, in the form SETTING
            // key=value.
            assertTrue(line + "\n" + p, p.out.contains("SETTING " + line + "\n"));
        }
        // No profile-1 version setting may be printed at all.
        assertTrue(p.toString(), !p.out.contains("bluray.p1.version"));
        // The temporary directory is still there after startup but holds no entries.
        assertEquals(0, new File(ps, "javatmp").list().length);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }
}
