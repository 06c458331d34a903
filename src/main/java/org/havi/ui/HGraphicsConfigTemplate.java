/*
 * A template for graphics configurations; its keys 12 to 14 fit because the base arrays have 15
 * slots.
 */
package org.havi.ui;

public class HGraphicsConfigTemplate extends HScreenConfigTemplate {
    public static final int VIDEO_MIXING = 12;
    public static final int MATTE_SUPPORT = 13;
    public static final int IMAGE_SCALING_SUPPORT = 14;

    public boolean isConfigSupported(HGraphicsConfiguration configuration) {
        return supports(configuration);
    }
}
