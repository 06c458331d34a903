package com.draratro.bdjstack.javax.media.controls;

/**
 * The player's video output, below the graphics: the background plane's colour.
 */
public class VideoSystem {
    private static VideoSystem instance;

    private VideoSystem() {
    }

    public static synchronized VideoSystem getInstance() {
        if (instance == null) {
            instance = new VideoSystem();
        }
        return instance;
    }

    /**
     * Fills the background plane with the colour (each component 0-255).
     */
    public native void setBackgroundDeviceColor(int r, int g, int b);
}
