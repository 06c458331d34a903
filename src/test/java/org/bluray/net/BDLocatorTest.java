/*
 * Checks that BDLocator parses a Blu-ray locator string into title, playlist and play item
 * numbers, compares parsed locators by those numbers, and refuses malformed strings with an
 * InvalidLocatorException.
 */
package org.bluray.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.tv.locator.InvalidLocatorException;

import org.junit.Test;

public class BDLocatorTest {

    @Test
    public void readsTitlePlaylistAndPlayItem() throws Exception {
        // Playlist 00012 and item 03 read as 12 and 3, and the 32 hex digits ahead of the title
        // are accepted in mixed case.
        BDLocator item = new BDLocator("bd://0123456789ABCDEF0123456789abcdef.7.PLAYLIST:00012.ITEM:03");
        assertEquals(7, item.getTitleNumber());
        assertEquals(12, item.getPlayListId());
        assertEquals(3, item.getPlayItemId());
        assertTrue(item.isPlayListItem());
        BDLocator title = new BDLocator("bd://7");
        assertEquals(-1, title.getPlayListId());
        assertEquals(-1, title.getPlayItemId());
        assertFalse(title.isPlayListItem());
        // Item numbers are compared as values, so 0 and 00 match, while a locator with no item
        // differs from one with item 00.
        assertEquals(new BDLocator("bd://1.PLAYLIST:00001.ITEM:0"), new BDLocator("bd://1.PLAYLIST:00001.ITEM:00"));
        assertFalse(new BDLocator("bd://1.PLAYLIST:00001").equals(new BDLocator("bd://1.PLAYLIST:00001.ITEM:00")));
    }

    @Test
    public void refusesStringsOutOfTheForm() {
        // Rejected here: null, an empty locator, another scheme, a one-digit playlist, an item
        // with no playlist, an empty item, a short hex part and trailing text.
        String[] bad = { null, "bd://", "dvb://1", "bd://1.PLAYLIST:1", "bd://1.ITEM:00",
                         "bd://1.PLAYLIST:00001.ITEM:", "bd://12ab.1", "bd://1.PLAYLIST:00001x" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new BDLocator(bad[i]);
                fail(bad[i]);
            } catch (InvalidLocatorException e) {
                // The message is the rejected string itself, null included.
                assertEquals(bad[i], e.getMessage());
            }
        }
    }
}
