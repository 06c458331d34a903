package org.havi.ui;

import com.draratro.gemstack.org.havi.ui.HBackgroundImageData;

import java.io.IOException;

/**
 * A background configuration that can show a still image.
 */
public abstract class HStillImageBackgroundConfiguration extends HBackgroundConfiguration {
    /**
     * Decodes the image if it is not yet (on the caller's thread) and hands its pixels and size
     * to the background plane.
     */
    public void displayImage(HBackgroundImage image) throws IOException {
        HBackgroundImageData data = image.getImageData();
        if (data == null) {
            throw new IOException("background image cannot be decoded");
        }
        setImage(data.getPixels(), data.getWidth(), data.getHeight());
    }

    private static native void setImage(int[] pixels, int width, int height);
}
