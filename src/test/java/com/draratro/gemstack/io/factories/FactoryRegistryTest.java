/*
 * Checks which factory FactoryRegistry picks for a path, and how MhpPath canonicalizes paths.
 * After the Init calls register the storage and jar factories, a jar factory for 00001.jar is
 * added and paths are resolved for app key 0. Paths under the persistent or binding unit root go
 * to those factories, and app_base or relative paths go to the jar. A path that canonicalizes
 * outside the roots, or that names a jar that is not mounted, gets null.
 */
package com.draratro.gemstack.io.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draratro.gemstack.io.factories.bu.BUDescriptorFactory;
import com.draratro.gemstack.io.factories.jar.JarDescriptorFactory;
import com.draratro.gemstack.io.factories.ps.PSDescriptorFactory;

import org.junit.Test;

/**
 * The VM's look-up: each factory the start registers handles its own paths, and refuses others.
 */
public class FactoryRegistryTest {
    @Test
    public void eachPathGoesToTheFactoryThatHandlesIt() {
        // The roots are set first, so the factories the Init calls register see them.
        System.setProperty("dvb.persistent.root", "/OS/tmp/ps");
        System.setProperty("bluray.bindingunit.root", "/OS/tmp/bu");
        Init.init();
        com.draratro.gemstack.io.factories.ps.Init.init();
        com.draratro.gemstack.io.factories.bu.Init.init();
        // app key 0: the system context is the current application here
        JarDescriptorFactory jar = new JarDescriptorFactory("00001.jar", 0, "/disc/BDMV/JAR/00001.jar");
        FactoryRegistry.add(jar);
        try {
            assertTrue(FactoryRegistry.getFactory(0, "/OS/tmp/ps/1/4001/a.txt") instanceof PSDescriptorFactory);
            // The d/.. pair cancels, giving /OS/tmp/bu/1/x, which is still under the binding unit
            // root.
            assertTrue(FactoryRegistry.getFactory(0, "/OS/tmp/bu/1/d/../x") instanceof BUDescriptorFactory);
            assertSame(jar, FactoryRegistry.getFactory(0, "/dsm/app_base/a.txt"));
            // A relative path also resolves to the mounted jar.
            assertSame(jar, FactoryRegistry.getFactory(0, "d/../a.txt"));

            // The .. climbs out of the root: /OS/tmp/bu/../x becomes /OS/tmp/x.
            assertNull("outside both roots", FactoryRegistry.getFactory(0, "/OS/tmp/bu/../x"));
            assertNull("a disc jar that is not mounted", FactoryRegistry.getFactory(0, "/dsm/00002.jar/a.txt"));
            FactoryRegistry.remove(jar);
            assertNull("unmounted", FactoryRegistry.getFactory(0, "a.txt"));
        } finally {
            // Removed again in finally, so a failed assert does not leave the jar registered for
            // other tests.
            FactoryRegistry.remove(jar);
        }
    }

    @Test
    public void canonicalPathsResolveDotsOnTheString() {
        // Trace: the . is dropped, .. removes a, the next .. has nothing above the root and is
        // dropped, and the trailing slash is cut, giving /b.
        assertEquals("/b", MhpPath.getCanonicalPath("/a/./../../b/"));
        // Relative input gains a leading slash and keeps a .. with nothing to remove: a and the
        // first .. cancel, leaving /../x.
        assertEquals("/../x", MhpPath.getCanonicalPath("a/../../x"));
        assertEquals("/a/b", MhpPath.getCanonicalPath("a/./b/"));
        assertEquals("", MhpPath.getCanonicalPath("."));
    }
}
