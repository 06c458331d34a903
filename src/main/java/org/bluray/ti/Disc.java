package org.bluray.ti;

/**
 * The disc in the player.
 */
public interface Disc {
    /**
     * The disc id: 32 lowercase hex digits, or null when the disc has none.
     */
    String getId();
}
