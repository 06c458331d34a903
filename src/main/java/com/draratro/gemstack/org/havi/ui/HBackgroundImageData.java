package com.draratro.gemstack.org.havi.ui;

import java.awt.image.BufferedImage;

/**
 * A decoded background image.
 */
public class HBackgroundImageData {
    private BufferedImage image;

    HBackgroundImageData(BufferedImage image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /**
     * The pixels as ARGB values, row by row.
     */
    public int[] getPixels() {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /**
     * Frees the decoded pixels; the data is not used afterwards.
     */
    public void dispose() {
        image.flush();
        image = null;
    }
}
