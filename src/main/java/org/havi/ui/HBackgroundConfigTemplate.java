package org.havi.ui;

public class HBackgroundConfigTemplate extends HScreenConfigTemplate {
    public HBackgroundConfigTemplate() {
    }

    public boolean isConfigSupported(HBackgroundConfiguration configuration) {
        return supports(configuration);
    }
}
