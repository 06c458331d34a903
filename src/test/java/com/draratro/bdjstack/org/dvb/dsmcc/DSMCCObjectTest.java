/*
 * Each test that mounts a jar lays out its entries under /dsm on the host, records the directory
 * in mounted, and has it deleted again after the test. Tests in this VM build DSMCCObjects
 * directly; one of them runs its loads on a thread of a CoreAppContext that it registers itself.
 * The last test instead builds signed and plain disc jars, runs DSMCCXlet with Player.run, and
 * checks the lines it printed. The disc root property is set once for the class, before any test
 * runs, and put back afterwards.
 */
package com.draratro.bdjstack.org.dvb.dsmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draratro.bdjstack.org.dvb.dsmcc.xlets.DSMCCXlet;
import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.mhpstack.mhpsupport.appsupport.AppObject;
import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dvb.dsmcc.AsynchronousLoadingEvent;
import org.dvb.dsmcc.AsynchronousLoadingEventListener;
import org.dvb.dsmcc.DSMCCObject;
import org.dvb.dsmcc.InvalidPathNameException;
import org.dvb.dsmcc.MPEGDeliveryErrorEvent;
import org.dvb.dsmcc.MPEGDeliveryException;
import org.dvb.dsmcc.NothingToAbortException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DSM-CC objects over disc jars: in this VM their errors and the file cache; on the player stand-in
 * an xlet's loads, kinds, URL, signers, events and unloads. DSMCCObject asks java.io.File whether
 * its /dsm/<jar>.jar/<entry> path exists, which the player's VM answers from its mount of the
 * disc; here mount() makes those paths exist on the host.
 */
public class DSMCCObjectTest {
    /**
     * Shared by every test as the disc root; as a ClassRule it exists before discRoot runs and is
     * kept until the class is done.
     */
    @ClassRule
    public static TemporaryFolder vfs = new TemporaryFolder();
    /**
     * Per test, for jars that must not sit under the disc root, and for Disc folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The property value from before the class ran; null when it was unset, so restoreRoot clears
     * it rather than setting it.
     */
    private static String previousRoot;
    /**
     * Directories made by mount in the current test, all deleted by unmount so that one test's
     * /dsm paths are gone before the next test starts.
     */
    private ArrayList mounted = new ArrayList();

    /**
     * The disc root this VM's DSMCCObject maps /dsm/<jar>.jar to, read once when it loads.
     */
    @BeforeClass
    public static void discRoot() {
        // The trailing '/' is needed because XletLauncher appends "BDMV/JAR/" to this root
        // directly; setProperty returns the old value for restoreRoot.
        previousRoot = System.setProperty("bluray.vfs.root", vfs.getRoot().getPath() + "/");
    }

    @AfterClass
    public static void restoreRoot() {
        if (previousRoot != null) {
            System.setProperty("bluray.vfs.root", previousRoot);
        } else {
            System.clearProperty("bluray.vfs.root");
        }
    }

    /**
     * Makes /dsm/<jar name>/<entry> exist on the host for each entry of the jar.
     */
    private void mount(File jar) throws Exception {
        File dir = new File("/dsm", jar.getName());
        // A /dsm that cannot be created skips the test instead of failing it.
        Assume.assumeTrue("/dsm is not writable", dir.isDirectory() || dir.mkdirs());
        mounted.add(dir);
        ZipFile zip = new ZipFile(jar);
        for (Enumeration e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = (ZipEntry)e.nextElement();
            File f = new File(dir, entry.getName());
            // Only the parent is created, so a directory entry such as "d/" appears on the host
            // only through the files inside it.
            f.getParentFile().mkdirs();
            if (!entry.isDirectory()) {
                Files.write(f.toPath(), zip.getInputStream(entry).readAllBytes());
            }
        }
        zip.close();
    }

    @After
    public void unmount() throws Exception {
        for (int i = 0; i < mounted.size(); i++) {
            // Reverse order puts each file before its directory, since Files.delete fails on a
            // directory that is not empty.
            Object[] paths = Files.walk(((File)mounted.get(i)).toPath()).sorted(Comparator.reverseOrder()).toArray();
            for (int j = 0; j < paths.length; j++) {
                Files.delete((java.nio.file.Path)paths[j]);
            }
        }
    }

    @Test
    public void loadErrorsAndTheirEvent() throws Exception {
        try {
            // A path outside /dsm is refused with InvalidPathNameException.
            new DSMCCObject("/tmp/07003.jar/a.txt").synchronousLoad();
            fail("outside /dsm");
        } catch (InvalidPathNameException e) {
        }
        // mounted, but its disc jar is gone
        File jar = new File(tmp.getRoot(), "07003.jar");
        Disc.writeJar(jar, null, "a.txt", new byte[1]);
        mount(jar);
        // The jar lies in tmp, not under <root>BDMV/JAR, so the path exists on the host but no
        // disc jar backs it.
        DSMCCObject o = new DSMCCObject("/dsm/07003.jar/a.txt");
        try {
            // Abort before any load has started gives NothingToAbortException.
            o.abort();
            fail("nothing loading");
        } catch (NothingToAbortException e) {
        }
        try {
            o.synchronousLoad();
            fail("no disc jar");
        } catch (MPEGDeliveryException e) {
        }
        final AsynchronousLoadingEvent[] got = new AsynchronousLoadingEvent[1];
        // The lock is held from before asynchronousLoad until wait releases it, so the listener's
        // notify cannot come before the wait; after 10 s with no event, got[0] stays null and the
        // assert fails showing "null".
        synchronized (got) {
            o.asynchronousLoad(new AsynchronousLoadingEventListener() {
                public void receiveEvent(AsynchronousLoadingEvent e) {
                    synchronized (got) {
                        got[0] = e;
                        got.notify();
                    }
                }
            });
            got.wait(10000);
        }
        assertTrue(String.valueOf(got[0]), got[0] instanceof MPEGDeliveryErrorEvent && got[0].getSource() == o);
    }

    @Test
    public void appDestructionReleasesTheJarItsObjectsHold() throws Exception {
        // This jar lies under the disc root, where the cache looks for it.
        final String path = vfs.getRoot().getPath() + "/BDMV/JAR/07004.jar";
        new File(path).getParentFile().mkdirs();
        Disc.writeJar(new File(path), null, "a.txt", new byte[1], "b.txt", new byte[1]);
        mount(new File(path));
        // A jar that is missing gives false.
        assertFalse(FileCacheManager.load(path + ".missing"));
        // Key 77 is the key that cleanupApp(77) releases below; the loads run on a thread in this
        // context's ThreadGroup while it is added.
        CoreAppContext app = new CoreAppContext(new CoreAppId(1, 0x4001), 77, null, new ThreadGroup("app"));
        CoreAppContext.add(app);
        final Object[] result = { null };
        Thread t = new Thread(app.getThreadGroup(), new Runnable() {
            public void run() {
                try {
                    new DSMCCObject("/dsm/07004.jar/a.txt").synchronousLoad();
                    DSMCCObject b = new DSMCCObject("/dsm/07004.jar/b.txt");
                    b.synchronousLoad();
                    // The int[] held for a path counts its loaded objects: a.txt and b.txt give 2.
                    result[0] = ((int[])FileCacheManager.held.get(path))[0] + " held";
                    b.unload();
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        });
        t.start();
        t.join();
        // Removed before the asserts, so a failing assert cannot leave the context added.
        CoreAppContext.remove(app);
        assertEquals("2 held", result[0]);
        // Unloading b leaves a, so 1; cleanupApp(77) then releases a, and the entry for the path
        // is removed, not set to 0.
        assertEquals(1, ((int[])FileCacheManager.held.get(path))[0]);
        AppObject.cleanupApp(77);
        assertNull(FileCacheManager.held.get(path));
    }

    @Test
    public void aChildOfADirectoryNamesTheEntryInIt() throws Exception {
        File jar = new File(vfs.getRoot(), "BDMV/JAR/07005.jar");
        jar.getParentFile().mkdirs();
        Disc.writeJar(jar, Disc.manifest("DSMCC-StreamDescription", "d/a.m2ts"), "d/a.m2ts", new byte[1]);
        mount(jar);
        // Both forms name d/a.m2ts, which the manifest lists as a stream description, so both must
        // load as streams.
        DSMCCObject byPath = new DSMCCObject("/dsm/07005.jar/d", "a.m2ts");
        DSMCCObject byObject = new DSMCCObject(new DSMCCObject("/dsm/07005.jar/d"), "a.m2ts");
        byPath.synchronousLoad();
        byObject.synchronousLoad();
        assertTrue("child of a path", byPath.isStream());
        assertTrue("child of an object", byObject.isStream());
    }

    @Test
    public void xletLoadsDiscJarObjectsOnThePlayer() throws Exception {
        Disc disc = new Disc(tmp.newFolder()).id(1, new byte[16]);
        File jar = disc.jar("07001", null, DSMCCXlet.class);
        Disc.sign(jar, disc.signingKeys(tmp.newFolder(), "1"), "app");
        mount(jar);
        mount(disc.jar("07002", Disc.manifest("DSMCC-StreamDescription", "a.m2ts", "DSMCC-TriggerSignalling", "t.evt"),
                       "plain.txt", new byte[1], "a.m2ts", new byte[1], "t.evt", new byte[1]));
        Player p = Player.run(disc.root, Collections.<String>emptyList(),
                              "--appcache", "07002",
                              "--xlet", "07001:" + DSMCCXlet.class.getName() + ":1:4001");
        // The lines are checked as one block, so DSMCCXlet must print them next to one another and
        // in this order.
        assertTrue(p.toString(), p.out.contains("KINDS false/false true/false true/true\n"
                                                + "URL file:/dsm/07002.jar/plain.txt\nSIGNERS 1 2 0\n"
                                                + "EVENT SuccessEvent plain.txt\nEVENT InvalidPathnameEvent missing.txt\n"
                                                + "UNLOAD AGAIN NotLoadedException\n"));
    }
}
