package org.havi.ui;

public abstract class HBackgroundConfiguration extends HScreenConfiguration {
    /**
     * A template that this configuration meets: its resolution is required.
     */
    public HBackgroundConfigTemplate getConfigTemplate() {
        HBackgroundConfigTemplate template = new HBackgroundConfigTemplate();
        template.setPreference(HScreenConfigTemplate.PIXEL_RESOLUTION, getPixelResolution(), HScreenConfigTemplate.REQUIRED);
        return template;
    }
}
