package com.draratro.bdjstack.javax.media.controls;

import com.draratro.bdjstack.system.BDJModule;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

import javax.media.PackageManager;

import org.bluray.net.BDLocator;

/**
 * The playback control of the player. Made once at the start, it puts the stack's JMF prefix
 * (sony.jmf.prefix, default com.draratro.bdjstack.javax) first in JMF's content prefix list, so
 * that the service data source <prefix>.media.protocol.service.DataSource and its Player are
 * found under it. It hands playback requests to the player's native core.
 */
public class PlaybackControlEngine {
    private static PlaybackControlEngine instance;

    private PlaybackControlEngine() {
        String prefix = System.getProperty("sony.jmf.prefix", "com.draratro.bdjstack.javax");
        Vector prefixes = PackageManager.getContentPrefixList();
        prefixes.removeElement(prefix);
        prefixes.insertElementAt(prefix, 0);
        PackageManager.setContentPrefixList(prefixes);
    }

    public static synchronized PlaybackControlEngine getInstance() {
        if (instance == null) {
            instance = new PlaybackControlEngine();
        }
        return instance;
    }

    /**
     * Whether the disc has what the locator names: a playlist is the file
     * <bluray.vfs.root>BDMV/PLAYLIST/<5 digits>.mpls. A title alone is always there.
     */
    public boolean isPlayable(BDLocator locator) {
        if (locator.getPlayListId() == -1) {
            return true;
        }
        final String name = "BDMV/PLAYLIST/" + String.valueOf(100000 + locator.getPlayListId()).substring(1)
            + ".mpls";
        return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return Boolean.valueOf(new File(System.getProperty("bluray.vfs.root", ""), name).isFile());
            }
        })).booleanValue();
    }

    /**
     * Asks the core to play the locator's title, and its playlist and play item where named. A
     * title change that a selection recorded is over once the new title plays.
     */
    public void play(BDLocator locator) {
        playTitle(locator.getTitleNumber(), locator.getPlayListId(), locator.getPlayItemId());
        BDJModule.getInstance().setTitleChange(false);
    }

    private static native void playTitle(int title, int playList, int playItem);
}
