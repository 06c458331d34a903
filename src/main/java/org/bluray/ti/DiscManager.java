package org.bluray.ti;

import com.draratro.bdjstack.org.bluray.ti.DiscManagerImpl;

/**
 * Gives the disc in the player.
 */
public abstract class DiscManager {
    public static DiscManager getDiscManager() {
        return DiscManagerImpl.getInstance();
    }

    public abstract Disc getCurrentDisc();
}
