/*
 * Checks that ServiceContextImpl.select rejects locator sets whose members do not belong together,
 * and that the offending locator is the exception message. An allow-all Policy is installed for
 * the test so permission checks pass and only the locator rules decide; the old policy is restored
 * afterwards. Blu-ray locators that differ are reported with InvalidServiceComponentException, and
 * a locator that is not a Blu-ray locator is reported with InvalidLocatorException.
 */
package com.draratro.gemstack.javax.tv.service.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.draratro.bdjstack.javax.media.controls.PlaybackControlEngine;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;
import javax.tv.service.selection.InvalidServiceComponentException;

import org.bluray.net.BDLocator;
import org.junit.Test;

public class ServiceContextImplTest {

    /**
     * Several components must be Blu-ray locators that agree on title, playlist and play item.
     */
    @Test
    public void refusesComponentsOfDifferentTitlesPlaylistsOrItems() throws Exception {
        Policy old = Policy.getPolicy();
        Policy.setPolicy(new Policy() {
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
        try {
            PlaybackControlEngine.getInstance();
            ServiceContextImpl context = new ServiceContextImpl();
            // The first pair differs in title, the second in playlist and the third in play item;
            // in each pair the second locator is the one reported.
            assertRefused(context, "bd://1.PLAYLIST:00001", "bd://2.PLAYLIST:00001");
            assertRefused(context, "bd://1.PLAYLIST:00001", "bd://1.PLAYLIST:00002");
            assertRefused(context, "bd://1.PLAYLIST:00001.ITEM:00", "bd://1.PLAYLIST:00001.ITEM:01");
            try {
                // The anonymous Locator is not a BDLocator, so this call is refused for the
                // locator's kind and the message is its external form.
                context.select(new Locator[] { new BDLocator("bd://1"), new Locator() {
                    public String toExternalForm() {
                        return "dvb://1.2.3";
                    }
                } });
                fail();
            } catch (InvalidLocatorException e) {
                assertEquals("dvb://1.2.3", e.getMessage());
            }
        } finally {
            // Restored in finally so the allow-all policy does not leak into later tests in the
            // same JVM.
            Policy.setPolicy(old);
        }
    }

    private static void assertRefused(ServiceContextImpl context, String first, String second) throws Exception {
        try {
            context.select(new Locator[] { new BDLocator(first), new BDLocator(second) });
            // fail names the locator that should have been refused.
            fail(second);
        } catch (InvalidServiceComponentException e) {
            assertEquals(second, e.getMessage());
        }
    }
}
