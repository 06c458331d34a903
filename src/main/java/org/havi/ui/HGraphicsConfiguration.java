package org.havi.ui;

public abstract class HGraphicsConfiguration extends HScreenConfiguration {
    /**
     * A template that this configuration meets: its resolution is required.
     */
    public HGraphicsConfigTemplate getConfigTemplate() {
        HGraphicsConfigTemplate template = new HGraphicsConfigTemplate();
        template.setPreference(HScreenConfigTemplate.PIXEL_RESOLUTION, getPixelResolution(), HScreenConfigTemplate.REQUIRED);
        return template;
    }
}
