package org.havi.ui;

/**
 * The one scene factory of the stack, made when the stack starts.
 */
public class HSceneFactory {
    private static HSceneFactory instance;

    private HSceneFactory() {
    }

    public static synchronized HSceneFactory getInstance() {
        if (instance == null) {
            instance = new HSceneFactory();
        }
        return instance;
    }
}
