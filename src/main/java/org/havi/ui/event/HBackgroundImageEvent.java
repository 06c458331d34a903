/*
 * An event that carries the image as its source and a code saying whether it loaded or why it did
 * not.
 */
package org.havi.ui.event;

import java.util.EventObject;

/**
 * The result of loading an HBackgroundImage, which is the source.
 */
public class HBackgroundImageEvent extends EventObject {
    public static final int BACKGROUNDIMAGE_LOADED = 1;
    public static final int BACKGROUNDIMAGE_FILE_NOT_FOUND = 2;
    public static final int BACKGROUNDIMAGE_IOERROR = 3;
    public static final int BACKGROUNDIMAGE_INVALID = 4;

    /**
     * One of the four BACKGROUNDIMAGE_ codes; the constructor stores any int without checking it.
     */
    private int id;

    public HBackgroundImageEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
