/*
 * Gives applications the graphics plane by forwarding every call to an HGraphicsDeviceImpl that
 * each device creates for itself, so the configurations, the current one and the registered
 * listeners are all held by the impl and not by this class. The templated listener method is the
 * only one that adds anything: it reads the current configuration through the impl and passes it,
 * with this device, along with the listener and its template.
 */
package org.havi.ui;

import com.draratro.bdjstack.org.havi.ui.HGraphicsDeviceImpl;

import java.awt.Dimension;

import org.havi.ui.event.HScreenConfigurationListener;

/**
 * The graphics plane of the screen, as applications see it; its configurations are kept by an
 * HGraphicsDeviceImpl.
 */
public class HGraphicsDevice extends HScreenDevice {
    private HGraphicsDeviceImpl impl = new HGraphicsDeviceImpl();

    /**
     * Package-private, so only code in org.havi.ui makes devices; the tests reach this one through
     * HScreen.getDefaultHScreen().
     */
    HGraphicsDevice() {
    }

    public HGraphicsConfiguration[] getConfigurations() {
        return impl.getConfigurations();
    }

    public HGraphicsConfiguration getDefaultConfiguration() {
        return impl.getDefaultConfiguration();
    }

    public HGraphicsConfiguration getCurrentConfiguration() {
        return impl.getCurrentConfiguration();
    }

    /**
     * Refusals are raised by the impl; ScreenDevicesTest expects HConfigurationException for a
     * configuration that was built outside this device.
     */
    public boolean setGraphicsConfiguration(HGraphicsConfiguration configuration) throws HPermissionDeniedException, HConfigurationException {
        return impl.setGraphicsConfiguration(configuration);
    }

    public HGraphicsConfiguration getBestConfiguration(HGraphicsConfigTemplate template) {
        return impl.getBestConfiguration(template);
    }

    /**
     * The tests expect a configuration that meets one of the templates: [required 1000x700,
     * required 720x480] gives 720x480.
     */
    public HGraphicsConfiguration getBestConfiguration(HGraphicsConfigTemplate[] templates) {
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
