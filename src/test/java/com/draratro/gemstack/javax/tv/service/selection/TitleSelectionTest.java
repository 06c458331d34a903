/*
 * Builds a disc with playlist files 1 and 2 and two jars signed for organization 1a2b. App 4001's
 * permission request file grants servicesel and app 4002's grants nothing. The test runs
 * SelectionXlet in the first and its Denied class in the second. It then checks the ordered event
 * and result lines of the first app, and that select, start and stop were all refused for the
 * second.
 */
package com.draratro.gemstack.javax.tv.service.selection;

import static org.junit.Assert.assertTrue;

import com.draratro.gemstack.javax.tv.service.selection.xlets.SelectionXlet;
import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Title and playlist selection by xlets on the player stand-in, on a disc with playlists 1 and 2.
 */
public class TitleSelectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xletSelectsInItsTitleContextAndOnlyWithServicesel() throws Exception {
        Disc disc = new Disc(tmp.newFolder());
        // Only playlists 00001 and 00002 get files; 00003 has none, and SelectionXlet relies on
        // that to make a selection fail.
        new File(disc.root, "BDMV/PLAYLIST").mkdirs();
        Files.write(new File(disc.root, "BDMV/PLAYLIST/00001.mpls").toPath(), "MPLS0200".getBytes());
        Files.write(new File(disc.root, "BDMV/PLAYLIST/00002.mpls").toPath(), "MPLS0200".getBytes());
        File ks = disc.signingKeys(tmp.newFolder(), "1a2b");
        // The name of the permission file entry carries the org as eight hex digits and the app
        // id, and must agree with the orgid and appid that prf writes inside it.
        Disc.sign(disc.jar("00001", null, SelectionXlet.class, "bd.00001a2b.4001.perm",
                           prf("4001", "<servicesel value=\"true\"/>")), ks, "app");
        Disc.sign(disc.jar("00002", null, SelectionXlet.class, "bd.00001a2b.4002.perm",
                           prf("4002", "")), ks, "app");
        String xlet = SelectionXlet.class.getName();
        // Denied is a nested class, so its binary name joins the outer name with $.
        Player p = Player.run(disc.root, Collections.<String>emptyList(), "--xlet", "00001:" + xlet + ":1a2b:4001",
                              "--xlet", "00002:" + xlet + "$Denied:1a2b:4002");
        // These lines must appear in this order. Each event line shows PSR 4 as read when the
        // event arrived: 1 under title 1, and 2 once title 2 has started. The LAUNCHED line
        // follows the xlet's own output.
        assertTrue(p.toString(), p.out.contains("NormalContentEvent PSR4 1\n"
            + "HANDLERS true ServiceContentHandlerImpl bd://1\n"
            + "SERVICE true bd://1\n"
            + "NormalContentEvent PSR4 2\n"
            + "INVALID bd://1.PLAYLIST:00002\n"
            + "SelectionFailedEvent PSR4 2 RESTORED bd://2\n"
            + "PresentationTerminatedEvent PSR4 2\n"
            + "LAUNCHED " + xlet + "\n"));
        assertTrue(p.toString(), p.out.contains("DENIED select start stop\n"));
    }

    private static byte[] prf(String appId, String elements) {
        // orgid is padded to eight hex digits, while appid is written exactly as given.
        return ("<permissionrequestfile orgid=\"0x00001a2b\" appid=\"0x" + appId + "\">" + elements
                + "</permissionrequestfile>").getBytes();
    }
}
