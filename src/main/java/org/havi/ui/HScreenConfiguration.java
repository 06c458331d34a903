package org.havi.ui;

import java.awt.Dimension;

/**
 * One setting a screen device can take.
 */
public abstract class HScreenConfiguration {
    /**
     * Width and height of the device's plane in pixels under this configuration.
     */
    public abstract Dimension getPixelResolution();
}
