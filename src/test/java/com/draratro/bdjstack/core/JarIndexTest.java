/*
 * Builds jars with a META-INF/INDEX.LIST and checks how JarIndex lists jars by package or by file,
 * merges one index into another under a path prefix, and returns null for a jar without an index.
 */
package com.draratro.bdjstack.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.draratro.testing.Disc;

import java.io.File;
import java.util.Arrays;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsJarsByPackageOrFileAndMergesWithPrefix() throws Exception {
        File f = tmp.newFile("a.jar");
        Disc.writeJar(f, null, "META-INF/INDEX.LIST",
                      "JarIndex-Version: 1.0\n\na.jar\np/q\ntop.txt\n\nb.jar\np/q\nr\n".getBytes());
        JarIndex index = JarIndex.getJarIndex(new JarFile(f));
        assertEquals(Arrays.asList("a.jar", "b.jar"), Arrays.asList(index.getJarFiles()));
        // The package p/q is listed under both jars, so the class resolves to a.jar and then
        // b.jar, in the order of the file.
        assertEquals(Arrays.asList("a.jar", "b.jar"), index.get("p/q/C.class"));
        // top.txt is listed as a file, and only under a.jar.
        assertEquals(Arrays.asList("a.jar"), index.get("top.txt"));
        // Package p itself is not listed (only p/q is), so there is no match.
        assertNull(index.get("p/C.class"));

        JarIndex to = JarIndex.getJarIndex(new JarFile(f));
        index.merge(to, "lib/");
        // The r package, listed only under b.jar, keeps b.jar and gains lib/b.jar from the merged
        // index.
        assertEquals(Arrays.asList("b.jar", "lib/b.jar"), to.get("r/X.class"));

        File plain = tmp.newFile("c.jar");
        Disc.writeJar(plain, null);
        // A jar with no INDEX.LIST gives no index at all.
        assertNull(JarIndex.getJarIndex(new JarFile(plain)));
    }
}
