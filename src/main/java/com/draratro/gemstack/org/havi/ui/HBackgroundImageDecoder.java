package com.draratro.gemstack.org.havi.ui;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Decodes background images (JPEG, PNG) with javax.imageio. Decoded images are not kept, so
 * each load decodes again.
 */
public class HBackgroundImageDecoder {
    private static HBackgroundImageDecoder instance;

    private HBackgroundImageDecoder() {
        // Decoding stays in memory: no cache files, which an application may not write.
        ImageIO.setUseCache(false);
    }

    public static synchronized HBackgroundImageDecoder getInstance() {
        if (instance == null) {
            instance = new HBackgroundImageDecoder();
        }
        return instance;
    }

    /**
     * Null when the bytes are no image that can be decoded.
     */
    public HBackgroundImageData loadImage(byte[] data) {
        return decode(new ByteArrayInputStream(data));
    }

    /**
     * Null when there is no stream or it holds no image that can be decoded. The stream is read
     * to its end whatever the size given.
     */
    public HBackgroundImageData loadImage(BufferedInputStream in, int size, String filename) {
        return (in == null) ? null : decode(in);
    }

    /**
     * Nothing is kept by file name, so there is nothing to drop.
     */
    public void removeImage(String filename) {
    }

    private static HBackgroundImageData decode(InputStream in) {
        try {
            BufferedImage image = ImageIO.read(in);
            return (image == null) ? null : new HBackgroundImageData(image);
        } catch (IOException e) {
            return null;
        }
    }
}
