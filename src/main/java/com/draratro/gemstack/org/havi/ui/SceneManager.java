package com.draratro.gemstack.org.havi.ui;

/**
 * The scenes on the graphics plane of the player.
 */
public class SceneManager {
    private static SceneManager instance;

    private SceneManager() {
    }

    public static synchronized SceneManager getInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    /**
     * Redraws the whole graphics plane.
     */
    public native void repaint();
}
