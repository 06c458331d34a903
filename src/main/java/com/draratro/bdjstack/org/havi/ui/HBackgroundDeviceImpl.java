/*
 * Holds the fixed list of background-plane configurations a device may take, and tracks which one
 * is current and which is the default. The constructor builds a 2D list, which is longer when PAL
 * is supported, and a 3D list, which is shorter under limited stereo support. It joins the two
 * lists when any stereo profile is supported, then registers the device with the shared
 * ConfigurationManager. Application requests go through setBackgroundConfiguration, which screens
 * the template, the stereo rules and the permission before the manager applies the change. The
 * package-private changeInternalConfiguration updates the current entry with no manager call, and
 * fireConfigurationEvent notifies registered listeners.
 */
package com.draratro.bdjstack.org.havi.ui;

import com.draratro.bdjstack.core.SysProfile;
import com.draratro.mhpstack.mhpsupport.listener.Action;
import com.draratro.mhpstack.mhpsupport.listener.ListenerManager;

import java.awt.Dimension;

import org.midebex.s3d.ui.S3DProperty;
import org.havi.ui.HBackgroundConfigTemplate;
import org.havi.ui.HBackgroundConfiguration;
import org.havi.ui.HBackgroundDevice;
import org.havi.ui.HConfigurationException;
import org.havi.ui.HPermissionDeniedException;
import org.havi.ui.HScreen;
import org.havi.ui.HScreenConfigTemplate;
import org.havi.ui.HScreenDevice;
import org.havi.ui.event.HScreenConfigurationEvent;
import org.havi.ui.event.HScreenConfigurationListener;

public class HBackgroundDeviceImpl {
    /**
     * Every configuration this device accepts. With stereo support it holds configurations2d
     * followed by configurations3d; otherwise it is the same array object as configurations2d.
     * Indexes in the match array from getConfigMatches line up with this array.
     */
    protected BackgroundConfiguration[] configurations;
    protected BackgroundConfiguration[] configurations2d;
    protected BackgroundConfiguration[] configurations3d;
    /**
     * Starts as entry 0. It is replaced only after the manager accepts a change in
     * setCurrentConfiguration, or when changeInternalConfiguration finds a different matching
     * entry.
     */
    protected BackgroundConfiguration currentConfig;
    protected BackgroundConfiguration defaultConfig;
    /**
     * Holds the listeners added through addScreenConfigurationListener; fireConfigurationEvent
     * reports to all of them through it.
     */
    private ListenerManager lm = new ListenerManager(true, 18);
    /**
     * Shared manager singleton; the constructor registers this device with it and cleanup removes
     * the registration.
     */
    private ConfigurationManager cm = ConfigurationManager.getInstance();

    public HBackgroundDeviceImpl() {
        // PAL support adds two 2D entries, giving six instead of four; the first four entries are
        // the same in both cases.
        if (this.cm.supportsPAL()) {
            BackgroundConfiguration[] configs2dPal = new BackgroundConfiguration[6];
            configs2dPal[0] = new BackgroundConfiguration(1, 3);
            configs2dPal[1] = new BackgroundConfiguration(2, 3);
            configs2dPal[2] = new BackgroundConfiguration(5, 3);
            configs2dPal[3] = new BackgroundConfiguration(5, 2);
            configs2dPal[4] = new BackgroundConfiguration(4, 3);
            configs2dPal[5] = new BackgroundConfiguration(4, 2);
            this.configurations2d = configs2dPal;
        } else {
            BackgroundConfiguration[] configs2d = new BackgroundConfiguration[4];
            configs2d[0] = new BackgroundConfiguration(1, 3);
            configs2d[1] = new BackgroundConfiguration(2, 3);
            configs2d[2] = new BackgroundConfiguration(5, 3);
            configs2d[3] = new BackgroundConfiguration(5, 2);
            this.configurations2d = configs2d;
        }
        // Limited stereo support offers only two one-plane 3D entries. Otherwise each of the two
        // resolutions gets a one-plane and a two-plane entry, four in all.
        if (SysProfile.supportsStereoBDJ(SysProfile.LIMITED_3D)) {
            BackgroundConfiguration[] configs3dLimited = new BackgroundConfiguration[2];
            configs3dLimited[0] = new BackgroundConfiguration(1, 3, S3DProperty.ONE_PLANE);
            configs3dLimited[1] = new BackgroundConfiguration(2, 3, S3DProperty.ONE_PLANE);
            this.configurations3d = configs3dLimited;
        } else {
            BackgroundConfiguration[] configs3d = new BackgroundConfiguration[4];
            configs3d[0] = new BackgroundConfiguration(1, 3, S3DProperty.ONE_PLANE);
            configs3d[1] = new BackgroundConfiguration(1, 3, S3DProperty.TWO_PLANES);
            configs3d[2] = new BackgroundConfiguration(2, 3, S3DProperty.ONE_PLANE);
            configs3d[3] = new BackgroundConfiguration(2, 3, S3DProperty.TWO_PLANES);
            this.configurations3d = configs3d;
        }
        // The joined array keeps the 2D entries first. For example, with PAL and full 3D it has 6
        // + 4 = 10 entries, and index 6 is the first 3D one.
        if (SysProfile.supportsStereoBDJ(SysProfile.FULL_3D | SysProfile.LIMITED_3D)) {
            this.configurations = new BackgroundConfiguration[(this.configurations2d.length + this.configurations3d.length)];
            for (int i = 0; i < this.configurations2d.length; i++) {
                this.configurations[i] = this.configurations2d[i];
            }
            for (int i = 0; i < this.configurations3d.length; i++) {
                this.configurations[this.configurations2d.length + i] = this.configurations3d[i];
            }
        } else {
            this.configurations = this.configurations2d;
        }
        // Both start at entry 0, the first 2D configuration, so the default is the same with or
        // without stereo support.
        this.currentConfig = this.configurations[0];
        this.defaultConfig = this.configurations[0];
        // Runs only after the arrays and the current entry are set; cleanup removes this
        // registration.
        this.cm.addBackgroundDevice(this);
    }

    public HBackgroundConfiguration[] getConfigurations() {
        return getCurrentConfigurations();
    }

    /**
     * In 3D output mode callers see the joined list; otherwise they see only the 2D entries, even
     * when stereo is supported.
     */
    private HBackgroundConfiguration[] getCurrentConfigurations() {
        return this.cm.is3dOutputMode() ? this.configurations : this.configurations2d;
    }

    public HBackgroundConfiguration getDefaultConfiguration() {
        return this.defaultConfig;
    }

    public HBackgroundConfiguration getCurrentConfiguration() {
        return this.currentConfig;
    }

    /**
     * The manager applies the change first, and the field changes only when it reports success, so
     * a refused change leaves currentConfig as it was.
     */
    private boolean setCurrentConfiguration(BackgroundConfiguration backgroundConfiguration) {
        if (!this.cm.setBackgroundConfiguration(backgroundConfiguration.getResolution(), backgroundConfiguration.getDisplayAspectRatio(), backgroundConfiguration.getS3D())) {
            return false;
        }
        this.currentConfig = backgroundConfiguration;
        return true;
    }

    /**
     * A request equal to the current configuration succeeds at once, with no permission check. A
     * failed template preference or stereo rule returns false. A change the manager rejects throws
     * HConfigurationException, and a missing permission throws HPermissionDeniedException.
     */
    public boolean setBackgroundConfiguration(HBackgroundConfiguration hBackgroundConfiguration) throws HPermissionDeniedException, HConfigurationException {
        if (hBackgroundConfiguration.equals(this.currentConfig)) {
            return true;
        }
        HBackgroundConfigTemplate configTemplate = hBackgroundConfiguration.getConfigTemplate();
        // The zero-background-impact preference is checked with flag false, while the
        // pixel-alignment check below passes true.
        if (!isValidPriority(configTemplate, HScreenConfigTemplate.ZERO_BACKGROUND_IMPACT, false)) {
            return false;
        }
        if (!(isValidPriority(configTemplate, HScreenConfigTemplate.VIDEO_GRAPHICS_PIXEL_ALIGNED, true))) {
            return false;
        }
        // The cast requires the argument to be a BackgroundConfiguration; any other
        // HBackgroundConfiguration throws ClassCastException here.
        BackgroundConfiguration backgroundConfiguration = (BackgroundConfiguration) hBackgroundConfiguration;
        if (SysProfile.supportsStereoBDJ(SysProfile.FULL_3D | SysProfile.LIMITED_3D)) {
            // The second argument is true exactly when the configuration is not 2D.
            if (!(this.cm.isAcceptedChangeConfigS3D(backgroundConfiguration.getResolution(), !this.cm.isTwod(backgroundConfiguration.getS3D())))) {
                return false;
            }
            // Under limited stereo support, any two-plane configuration is refused after the
            // manager's stereo check passes.
            if (SysProfile.supportsStereoBDJ(SysProfile.LIMITED_3D)) {
                if (this.cm.isTwoPlanes(backgroundConfiguration.getS3D())) {
                    return false;
                }
            }
        }
        // Acceptance is checked before permission, so an unacceptable change throws
        // HConfigurationException even for a caller without permission.
        if (!this.cm.isAcceptedChangeConfig(hBackgroundConfiguration)) {
            throw new HConfigurationException();
        } else if (this.cm.hasConfigPermission(true, true, false)) {
            return setCurrentConfiguration(backgroundConfiguration);
        } else {
            throw new HPermissionDeniedException();
        }
    }

    /**
     * Checks against the full joined list, not the mode-dependent list that getConfigurations
     * returns, so a 3D entry counts as valid outside 3D output mode too.
     */
    public boolean isValidConfiguration(HBackgroundConfiguration hBackgroundConfiguration) {
        for (int i = 0; i < this.configurations.length; i++) {
            if (hBackgroundConfiguration.equals(this.configurations[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidPriority(HScreenConfigTemplate hScreenConfigTemplate, int preference, boolean flag) {
        return ConfigurationManager.isValidPriority(hScreenConfigTemplate, preference, flag);
    }

    /**
     * Returns null when the template fails the manager's check against the current configuration
     * or fails its zero-background-impact preference; otherwise returns the first matching entry,
     * or null if none matches.
     */
    public HBackgroundConfiguration getBestConfiguration(HBackgroundConfigTemplate hBackgroundConfigTemplate) {
        if (this.cm.isValidTemplate(hBackgroundConfigTemplate, this.currentConfig) && isValidPriority(hBackgroundConfigTemplate, HScreenConfigTemplate.ZERO_BACKGROUND_IMPACT, false)) {
            return getMatchedConfig(this.cm.getConfigMatches(hBackgroundConfigTemplate, this.configurations));
        }
        return null;
    }

    /**
     * Returns the entry at the first true index, read from configurations, or null for a null or
     * all-false array.
     */
    private HBackgroundConfiguration getMatchedConfig(boolean[] matches) {
        if (matches == null) {
            return null;
        }
        for (int i = 0; i < matches.length; i++) {
            if (matches[i]) {
                return this.configurations[i];
            }
        }
        return null;
    }

    /**
     * Tries the templates in array order, so an earlier template that matches wins; an empty array
     * gives null.
     */
    public HBackgroundConfiguration getBestConfiguration(HBackgroundConfigTemplate[] hBackgroundConfigTemplateArr) {
        for (int i = 0; i < hBackgroundConfigTemplateArr.length; i++) {
            HBackgroundConfiguration bestConfiguration = getBestConfiguration(hBackgroundConfigTemplateArr[i]);
            if (bestConfiguration != null) {
                return bestConfiguration;
            }
        }
        return null;
    }

    /**
     * Resolution and aspect must match exactly, while the 3D property is compared through the
     * manager's compareS3D. The first match in list order is returned, or null if none matches.
     */
    private BackgroundConfiguration getConfiguration(int resolution, int aspectRatio, S3DProperty s3DProperty) {
        for (int i = 0; i < this.configurations.length; i++) {
            if (this.configurations[i].getResolution() == resolution && this.configurations[i].getDisplayAspectRatio() == aspectRatio && this.cm.compareS3D(this.configurations[i].getS3D(), s3DProperty)) {
                return this.configurations[i];
            }
        }
        return null;
    }

    /**
     * A null 3D property reuses the current entry's property. For example, a request for (2, 3,
     * null) while a one-plane entry is current looks up resolution 2, aspect 3 with that one-plane
     * property. Returns false with no change when no entry matches or the match equals the current
     * one. Unlike setBackgroundConfiguration, it makes no manager call and no permission check.
     */
    boolean changeInternalConfiguration(int resolution, int aspectRatio, S3DProperty s3DProperty) {
        BackgroundConfiguration backgroundConfiguration;
        if (s3DProperty != null) {
            backgroundConfiguration = getConfiguration(resolution, aspectRatio, s3DProperty);
        } else {
            backgroundConfiguration = getConfiguration(resolution, aspectRatio, this.currentConfig.getS3D());
        }
        if (backgroundConfiguration == null || this.currentConfig.equals(backgroundConfiguration)) {
            return false;
        }
        this.currentConfig = backgroundConfiguration;
        return true;
    }

    /**
     * Action handed to the listener manager; doIt casts each listener to
     * HScreenConfigurationListener and reports the same event object to it.
     */
    private static class ChangeConfiguration implements Action {
        HScreenConfigurationEvent event;

        ChangeConfiguration(HScreenConfigurationEvent hScreenConfigurationEvent) {
            this.event = hScreenConfigurationEvent;
        }

        public void doIt(Object obj) {
            ((HScreenConfigurationListener) obj).report(this.event);
        }
    }

    /**
     * The event's source is the default screen's background device, which is not necessarily this
     * instance.
     */
    void fireConfigurationEvent() {
        HBackgroundDevice defaultHBackgroundDevice = HScreen.getDefaultHScreen().getDefaultHBackgroundDevice();
        this.lm.call(new ChangeConfiguration(new HScreenConfigurationEvent(defaultHBackgroundDevice)));
    }

    public void addScreenConfigurationListener(HScreenConfigurationListener hScreenConfigurationListener) {
        this.lm.addListener(hScreenConfigurationListener);
    }

    /**
     * The listener is always added. It also receives an immediate event from the given device when
     * the template is not a background template, or when it does not support the given
     * configuration.
     */
    public void addScreenConfigurationListener(HScreenConfigurationListener hScreenConfigurationListener, HScreenConfigTemplate hScreenConfigTemplate, HBackgroundConfiguration hBackgroundConfiguration, HScreenDevice hScreenDevice) {
        this.lm.addListener(hScreenConfigurationListener);
        if (hScreenConfigTemplate instanceof HBackgroundConfigTemplate) {
            if (!((HBackgroundConfigTemplate) hScreenConfigTemplate).isConfigSupported(hBackgroundConfiguration)) {
                new ChangeConfiguration(new HScreenConfigurationEvent(hScreenDevice)).doIt(hScreenConfigurationListener);
            }
        } else {
            new ChangeConfiguration(new HScreenConfigurationEvent(hScreenDevice)).doIt(hScreenConfigurationListener);
        }
    }

    public void removeScreenConfigurationListener(HScreenConfigurationListener hScreenConfigurationListener) {
        this.lm.removeListener(hScreenConfigurationListener);
    }

    /**
     * Aspect code 2 maps to 4:3, and any other code maps to 16:9.
     */
    public Dimension getScreenAspectRatio() {
        return this.currentConfig.getDisplayAspectRatio() == 2 ? new Dimension(4, 3) : new Dimension(16, 9);
    }

    /**
     * Removes the registration the constructor made with the manager.
     */
    public void cleanup() {
        this.cm.removeBackgroundDevice(this);
    }
}
