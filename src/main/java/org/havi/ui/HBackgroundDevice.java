/*
 * Gives applications the background plane by forwarding every call to an HBackgroundDeviceImpl
 * that each device creates for itself, so the configurations, the current one and the registered
 * listeners are all held by the impl and not by this class. The templated listener method is the
 * only one that adds anything: it reads the current configuration through the impl and passes it,
 * with this device, along with the listener and its template.
 */
package org.havi.ui;

import com.draratro.bdjstack.org.havi.ui.HBackgroundDeviceImpl;

import java.awt.Dimension;

import org.havi.ui.event.HScreenConfigurationListener;

/**
 * The background plane of the screen, as applications see it; its configurations are kept by an
 * HBackgroundDeviceImpl.
 */
public class HBackgroundDevice extends HScreenDevice {
    private HBackgroundDeviceImpl impl = new HBackgroundDeviceImpl();

    /**
     * Package-private, so only code in org.havi.ui makes devices; the tests reach this one through
     * HScreen.getDefaultHScreen().
     */
    HBackgroundDevice() {
    }

    public HBackgroundConfiguration[] getConfigurations() {
        return impl.getConfigurations();
    }

    public HBackgroundConfiguration getDefaultConfiguration() {
        return impl.getDefaultConfiguration();
    }

    public HBackgroundConfiguration getCurrentConfiguration() {
        return impl.getCurrentConfiguration();
    }

    public boolean setBackgroundConfiguration(HBackgroundConfiguration configuration) throws HPermissionDeniedException, HConfigurationException {
        return impl.setBackgroundConfiguration(configuration);
    }

    /**
     * Gives null when no configuration meets the template; ScreenDevicesTest expects null for a
     * required 960x540 background.
     */
    public HBackgroundConfiguration getBestConfiguration(HBackgroundConfigTemplate template) {
        return impl.getBestConfiguration(template);
    }

    public HBackgroundConfiguration getBestConfiguration(HBackgroundConfigTemplate[] templates) {
        return impl.getBestConfiguration(templates);
    }

    public void addScreenConfigurationListener(HScreenConfigurationListener listener) {
        impl.addScreenConfigurationListener(listener);
    }

    /**
     * Adds the listener, which is told at once when the current configuration does not meet the
     * template.
     */
    public void addScreenConfigurationListener(HScreenConfigurationListener listener, HScreenConfigTemplate template) {
        impl.addScreenConfigurationListener(listener, template, getCurrentConfiguration(), this);
    }

    public void removeScreenConfigurationListener(HScreenConfigurationListener listener) {
        impl.removeScreenConfigurationListener(listener);
    }

    public Dimension getScreenAspectRatio() {
        return impl.getScreenAspectRatio();
    }
}
