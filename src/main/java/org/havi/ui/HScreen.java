package org.havi.ui;

/**
 * The player's one screen with its graphics and background devices, made on first use (after
 * the stack has read the player's profile).
 */
public class HScreen {
    private static HScreen defaultScreen;

    private HGraphicsDevice graphicsDevice = new HGraphicsDevice();
    private HBackgroundDevice backgroundDevice = new HBackgroundDevice();

    private HScreen() {
    }

    public static synchronized HScreen getDefaultHScreen() {
        if (defaultScreen == null) {
            defaultScreen = new HScreen();
        }
        return defaultScreen;
    }

    public HGraphicsDevice getDefaultHGraphicsDevice() {
        return graphicsDevice;
    }

    public HBackgroundDevice getDefaultHBackgroundDevice() {
        return backgroundDevice;
    }
}
