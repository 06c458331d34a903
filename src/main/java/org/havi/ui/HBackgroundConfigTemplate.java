/*
 * A template for background configurations that checks only the resolution preference.
 */
package org.havi.ui;

public class HBackgroundConfigTemplate extends HScreenConfigTemplate {
    public boolean isConfigSupported(HBackgroundConfiguration configuration) {
        return supports(configuration);
    }
}
