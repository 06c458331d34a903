/*
 * Checks how IxcRegistryPath parses and compares registry paths, and which apps may see an object
 * held in a LocalizedObject.
 */
package org.dvb.io.ixc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.rmi.Remote;

import org.junit.Test;

public class IxcRegistryTest {

    @Test
    public void pathsParseAndMatchWhateverTheAppKey() {
        // The first argument, 7, takes no part in equality or the hash, and the hex parts match in
        // either case; getPath gives them back in lower case.
        IxcRegistryPath bound = new IxcRegistryPath(7, 0x1a, 0x4001, "svc/a");
        IxcRegistryPath looked = new IxcRegistryPath("/1A/4001/svc/a");
        assertEquals(bound, looked);
        assertEquals(bound.hashCode(), looked.hashCode());
        assertEquals("/1a/4001/svc/a", looked.getPath());
        // An id above Integer.MAX_VALUE still parses, as the int -2.
        assertEquals(0xfffffffe, new IxcRegistryPath("/fffffffe/1/x").getOID());
        assertFalse(bound.equals(new IxcRegistryPath(7, 0x1a, 0x4002, "svc/a")));
        String[] malformed = {"1a/4001/svc/a", "/1a/4001/", "/1a/svc", "/zz/4001/svc/a", "//4001/svc/a", "/1a//svc/a"};
        for (int i = 0; i < malformed.length; i++) {
            IxcRegistryPath p = new IxcRegistryPath(malformed[i]);
            // A malformed path equals nothing, not even itself.
            assertFalse(malformed[i], bound.equals(p) || p.equals(p));
        }
    }

    @Test
    public void signedBindersObjectIsVisibleToSignedAppsOnly() {
        Remote r = new Remote() {};
        assertTrue(new LocalizedObject(r, true).isVisible(true));
        assertFalse(new LocalizedObject(r, true).isVisible(false));
        assertTrue(new LocalizedObject(r, false).isVisible(false));
    }
}
