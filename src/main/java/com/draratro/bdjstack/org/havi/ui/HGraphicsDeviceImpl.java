/*
 * Holds the graphics-plane configurations a device may take and tracks the current and default
 * ones, built in the same way as the background device but with more entries and stricter template
 * checks. The constructor builds a 2D list that ends with a resolution-6 entry and a 3D list sized
 * by the stereo profile. It joins the two lists when stereo is supported, then registers with the
 * shared ConfigurationManager. setGraphicsConfiguration screens five template preferences, the
 * stereo rules and the permission before the manager applies a change. changeInternalConfiguration
 * updates the current entry directly and repaints the scene when two-plane mode ends.
 */
package com.draratro.bdjstack.org.havi.ui;

import com.draratro.bdjstack.core.SysProfile;
import com.draratro.gemstack.org.havi.ui.SceneManager;
import com.draratro.mhpstack.mhpsupport.listener.Action;
import com.draratro.mhpstack.mhpsupport.listener.ListenerManager;

import java.awt.Dimension;

import org.midebex.s3d.ui.S3DProperty;
import org.havi.ui.HConfigurationException;
import org.havi.ui.HGraphicsConfigTemplate;
import org.havi.ui.HGraphicsConfiguration;
import org.havi.ui.HGraphicsDevice;
import org.havi.ui.HPermissionDeniedException;
import org.havi.ui.HScreen;
import org.havi.ui.HScreenConfigTemplate;
import org.havi.ui.HScreenDevice;
import org.havi.ui.HVideoConfiguration;
import org.havi.ui.event.HScreenConfigurationEvent;
import org.havi.ui.event.HScreenConfigurationListener;

public class HGraphicsDeviceImpl {
    /**
     * All accepted configurations. With stereo support the 2D entries come first and the 3D ones
     * after; otherwise this is the same array object as configurations2d. getMatchedConfig reads
     * match arrays by these indexes.
     */
    protected GraphicsConfiguration[] configurations;
    protected GraphicsConfiguration[] configurations2d;
    protected GraphicsConfiguration[] configurations3d;
    /**
     * Begins as entry 0. It is replaced only after the manager applies a change, or inside
     * changeInternalConfiguration.
     */
    protected GraphicsConfiguration currentConfig;
    protected GraphicsConfiguration defaultConfig;
    /**
     * Listeners added through addScreenConfigurationListener; fireConfigurationEvent reports to
     * all of them through it.
     */
    private ListenerManager lm = new ListenerManager(true, 18);
    /**
     * Shared manager singleton; registered with in the constructor and released in cleanup.
     */
    private ConfigurationManager cm = ConfigurationManager.getInstance();

    public HGraphicsDeviceImpl() {
        // With PAL there are seven 2D entries, otherwise five. Both lists start with the same four
        // entries and end with the resolution-6 entry, which sits at index 6 or 4.
        if (this.cm.supportsPAL()) {
            GraphicsConfiguration[] configs2dPal = new GraphicsConfiguration[7];
            configs2dPal[0] = new GraphicsConfiguration(1, 3);
            configs2dPal[1] = new GraphicsConfiguration(2, 3);
            configs2dPal[2] = new GraphicsConfiguration(5, 3);
            configs2dPal[3] = new GraphicsConfiguration(5, 2);
            configs2dPal[4] = new GraphicsConfiguration(4, 3);
            configs2dPal[5] = new GraphicsConfiguration(4, 2);
            configs2dPal[6] = new GraphicsConfiguration(6, 3);
            this.configurations2d = configs2dPal;
        } else {
            GraphicsConfiguration[] configs2d = new GraphicsConfiguration[5];
            configs2d[0] = new GraphicsConfiguration(1, 3);
            configs2d[1] = new GraphicsConfiguration(2, 3);
            configs2d[2] = new GraphicsConfiguration(5, 3);
            configs2d[3] = new GraphicsConfiguration(5, 2);
            configs2d[4] = new GraphicsConfiguration(6, 3);
            this.configurations2d = configs2d;
        }
        // Limited stereo support gets only the two one-plane entries. Otherwise both resolutions
        // get one-plane and two-plane variants.
        if (SysProfile.supportsStereoBDJ(SysProfile.LIMITED_3D)) {
            GraphicsConfiguration[] configs3dLimited = new GraphicsConfiguration[2];
            configs3dLimited[0] = new GraphicsConfiguration(1, 3, S3DProperty.ONE_PLANE);
            configs3dLimited[1] = new GraphicsConfiguration(2, 3, S3DProperty.ONE_PLANE);
            this.configurations3d = configs3dLimited;
        } else {
            GraphicsConfiguration[] configs3d = new GraphicsConfiguration[4];
            configs3d[0] = new GraphicsConfiguration(1, 3, S3DProperty.ONE_PLANE);
            configs3d[1] = new GraphicsConfiguration(1, 3, S3DProperty.TWO_PLANES);
            configs3d[2] = new GraphicsConfiguration(2, 3, S3DProperty.ONE_PLANE);
            configs3d[3] = new GraphicsConfiguration(2, 3, S3DProperty.TWO_PLANES);
            this.configurations3d = configs3d;
        }
        // For example, without PAL and with full 3D the joined list has 5 + 4 = 9 entries: indexes
        // 0 to 4 are 2D and 5 to 8 are stereo.
        if (SysProfile.supportsStereoBDJ(SysProfile.FULL_3D | SysProfile.LIMITED_3D)) {
            this.configurations = new GraphicsConfiguration[(this.configurations2d.length + this.configurations3d.length)];
            for (int i = 0; i < this.configurations2d.length; i++) {
                this.configurations[i] = this.configurations2d[i];
            }
            for (int i = 0; i < this.configurations3d.length; i++) {
                this.configurations[this.configurations2d.length + i] = this.configurations3d[i];
            }
        } else {
            this.configurations = this.configurations2d;
        }
        // Both start at the first 2D entry, whatever the stereo profile.
        this.currentConfig = this.configurations[0];
        this.defaultConfig = this.configurations[0];
        // Runs after the arrays and the current entry are set; cleanup undoes it.
        this.cm.addGraphicsDevice(this);
    }

    public HGraphicsConfiguration[] getConfigurations() {
        return getCurrentConfigurations();
    }

    /**
     * Outside 3D output mode only the 2D entries are offered, even when stereo is supported.
     */
    private HGraphicsConfiguration[] getCurrentConfigurations() {
        return this.cm.is3dOutputMode() ? this.configurations : this.configurations2d;
    }

    public HGraphicsConfiguration getDefaultConfiguration() {
        return this.defaultConfig;
    }

    public HGraphicsConfiguration getCurrentConfiguration() {
        return this.currentConfig;
    }

    /**
     * currentConfig changes only when the manager reports that it applied the resolution, aspect
     * and 3D property, so a refusal leaves the device unchanged.
     */
    private boolean setCurrentConfiguration(GraphicsConfiguration graphicsConfiguration) {
        if (!this.cm.setGraphicsConfiguration(graphicsConfiguration.getResolution(), graphicsConfiguration.getDisplayAspectRatio(), graphicsConfiguration.getS3D())) {
            return false;
        }
        this.currentConfig = graphicsConfiguration;
        return true;
    }

    /**
     * A request equal to the current configuration returns true with no checks. Failed preferences
     * or stereo rules return false. A rejected change throws HConfigurationException, and missing
     * permission throws HPermissionDeniedException.
     */
    public boolean setGraphicsConfiguration(HGraphicsConfiguration hGraphicsConfiguration) throws HPermissionDeniedException, HConfigurationException {
        if (hGraphicsConfiguration.equals(this.currentConfig)) {
            return true;
        }
        HGraphicsConfigTemplate configTemplate = hGraphicsConfiguration.getConfigTemplate();
        // The three zero-impact preferences (background, video and graphics) are checked with flag
        // false, then pixel alignment and video mixing with flag true. Any failure returns false
        // before the cast below.
        if (!isValidPriority(configTemplate, HScreenConfigTemplate.ZERO_BACKGROUND_IMPACT, false)) {
            return false;
        }
        if (!isValidPriority(configTemplate, HScreenConfigTemplate.ZERO_VIDEO_IMPACT, false)) {
            return false;
        }
        if (!isValidPriority(configTemplate, HScreenConfigTemplate.ZERO_GRAPHICS_IMPACT, false)) {
            return false;
        }
        if (!(isValidPriority(configTemplate, HScreenConfigTemplate.VIDEO_GRAPHICS_PIXEL_ALIGNED, true))) {
            return false;
        }
        if (!(isValidPriority(configTemplate, HGraphicsConfigTemplate.VIDEO_MIXING, true))) {
            return false;
        }
        // Throws ClassCastException for any HGraphicsConfiguration that is not a
        // GraphicsConfiguration.
        GraphicsConfiguration graphicsConfiguration = (GraphicsConfiguration) hGraphicsConfiguration;
        if (SysProfile.supportsStereoBDJ(SysProfile.FULL_3D | SysProfile.LIMITED_3D)) {
            // The second argument is true exactly when the configuration is not 2D.
            if (!(this.cm.isAcceptedChangeConfigS3D(graphicsConfiguration.getResolution(), !this.cm.isTwod(graphicsConfiguration.getS3D())))) {
                return false;
            }
            // Limited stereo support refuses every two-plane configuration, even after the manager
            // accepted the stereo change.
            if (SysProfile.supportsStereoBDJ(SysProfile.LIMITED_3D)) {
                if (this.cm.isTwoPlanes(graphicsConfiguration.getS3D())) {
                    return false;
                }
            }
        }
        // A resolution-6 configuration is applied even when hasConfigPermission fails, so only
        // other resolutions can throw HPermissionDeniedException.
        if (!this.cm.isAcceptedChangeConfig(hGraphicsConfiguration)) {
            throw new HConfigurationException();
        } else if (this.cm.hasConfigPermission(false, true, true) || graphicsConfiguration.getResolution() == 6) {
            return setCurrentConfiguration(graphicsConfiguration);
        } else {
            throw new HPermissionDeniedException();
        }
    }

    /**
     * Searches the full joined list, so 3D entries count as valid whatever the output mode.
     */
    public boolean isValidConfiguration(HGraphicsConfiguration hGraphicsConfiguration) {
        for (int i = 0; i < this.configurations.length; i++) {
            if (hGraphicsConfiguration.equals(this.configurations[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the pixel-alignment preference with flag true takes the local path; every other call
     * goes straight to the manager.
     */
    private static boolean isValidPriority(HScreenConfigTemplate hScreenConfigTemplate, int preference, boolean flag) {
        if (preference != HScreenConfigTemplate.VIDEO_GRAPHICS_PIXEL_ALIGNED || !flag) {
            return ConfigurationManager.isValidPriority(hScreenConfigTemplate, preference, flag);
        }
        // A video configuration preference is always accepted here
        Object preferenceObject = hScreenConfigTemplate.getPreferenceObject(preference);
        // A template with no preference object for this key is accepted too.
        if (preferenceObject == null || (preferenceObject instanceof HVideoConfiguration)) {
            return true;
        }
        // Any other preference object is rechecked with flag false, the same call
        // getBestConfiguration makes for this key.
        return ConfigurationManager.isValidPriority(hScreenConfigTemplate, preference, false);
    }

    /**
     * Requires the manager's template check against currentConfig plus six preference checks.
     * Pixel alignment is checked with flag false here, and zero-video-impact is not among the
     * checks. Returns the first matching entry, or null.
     */
    public HGraphicsConfiguration getBestConfiguration(HGraphicsConfigTemplate hGraphicsConfigTemplate) {
        if (this.cm.isValidTemplate(hGraphicsConfigTemplate, this.currentConfig) && isValidPriority(hGraphicsConfigTemplate, HScreenConfigTemplate.ZERO_BACKGROUND_IMPACT, false) && isValidPriority(hGraphicsConfigTemplate, HScreenConfigTemplate.ZERO_GRAPHICS_IMPACT, false) && isValidPriority(hGraphicsConfigTemplate, HGraphicsConfigTemplate.VIDEO_MIXING, true) && isValidPriority(hGraphicsConfigTemplate, HGraphicsConfigTemplate.IMAGE_SCALING_SUPPORT, false) && isValidPriority(hGraphicsConfigTemplate, HGraphicsConfigTemplate.MATTE_SUPPORT, false) && isValidPriority(hGraphicsConfigTemplate, HScreenConfigTemplate.VIDEO_GRAPHICS_PIXEL_ALIGNED, false)) {
            return getMatchedConfig(this.cm.getConfigMatches(hGraphicsConfigTemplate, this.configurations));
        }
        return null;
    }

    /**
     * Returns the entry of configurations at the first true index, or null for a null or all-false
     * array.
     */
    private HGraphicsConfiguration getMatchedConfig(boolean[] matches) {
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
     * The first template in array order that yields a match decides the result; an empty array
     * gives null.
     */
    public HGraphicsConfiguration getBestConfiguration(HGraphicsConfigTemplate[] hGraphicsConfigTemplateArr) {
        for (int i = 0; i < hGraphicsConfigTemplateArr.length; i++) {
            HGraphicsConfiguration bestConfiguration = getBestConfiguration(hGraphicsConfigTemplateArr[i]);
            if (bestConfiguration != null) {
                return bestConfiguration;
            }
        }
        return null;
    }

    /**
     * Resolution and aspect are compared exactly and the 3D property through compareS3D; the first
     * match in list order wins, or null if none matches.
     */
    private GraphicsConfiguration getConfiguration(int resolution, int aspectRatio, S3DProperty s3DProperty) {
        for (int i = 0; i < this.configurations.length; i++) {
            if (this.configurations[i].getResolution() == resolution && this.configurations[i].getDisplayAspectRatio() == aspectRatio && this.cm.compareS3D(this.configurations[i].getS3D(), s3DProperty)) {
                return this.configurations[i];
            }
        }
        return null;
    }

    /**
     * A null 3D property keeps the current entry's property, so (1, 3, null) while a one-plane
     * entry is current looks for resolution 1, aspect 3 with that one-plane property. No manager
     * call or permission check is made. Returns false when nothing matches or the match is already
     * current.
     */
    boolean changeInternalConfiguration(int resolution, int aspectRatio, S3DProperty s3DProperty) {
        GraphicsConfiguration graphicsConfiguration;
        if (s3DProperty != null) {
            graphicsConfiguration = getConfiguration(resolution, aspectRatio, s3DProperty);
        } else {
            graphicsConfiguration = getConfiguration(resolution, aspectRatio, this.currentConfig.getS3D());
        }
        if (graphicsConfiguration == null || this.currentConfig.equals(graphicsConfiguration)) {
            return false;
        }
        // Leaving two-plane mode requires a full repaint
        if (this.cm.isTwoPlanes(this.currentConfig.getS3D())) {
            if (!(this.cm.isTwoPlanes(graphicsConfiguration.getS3D()))) {
                SceneManager.getInstance().repaint();
            }
        }
        this.currentConfig = graphicsConfiguration;
        return true;
    }

    /**
     * Action for the listener manager; each listener is cast to HScreenConfigurationListener and
     * receives the same event object.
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
     * The event's source is the default screen's graphics device, not necessarily this instance.
     */
    void fireConfigurationEvent() {
        HGraphicsDevice defaultHGraphicsDevice = HScreen.getDefaultHScreen().getDefaultHGraphicsDevice();
        this.lm.call(new ChangeConfiguration(new HScreenConfigurationEvent(defaultHGraphicsDevice)));
    }

    public void addScreenConfigurationListener(HScreenConfigurationListener hScreenConfigurationListener) {
        this.lm.addListener(hScreenConfigurationListener);
    }

    /**
     * The listener is added in every case. It also receives one immediate event from the given
     * device when the template is not a graphics template or rejects the given configuration.
     */
    public void addScreenConfigurationListener(HScreenConfigurationListener hScreenConfigurationListener, HScreenConfigTemplate hScreenConfigTemplate, HGraphicsConfiguration hGraphicsConfiguration, HScreenDevice hScreenDevice) {
        this.lm.addListener(hScreenConfigurationListener);
        if (hScreenConfigTemplate instanceof HGraphicsConfigTemplate) {
            if (!((HGraphicsConfigTemplate) hScreenConfigTemplate).isConfigSupported(hGraphicsConfiguration)) {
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
     * Aspect code 2 gives 4:3; every other code gives 16:9.
     */
    public Dimension getScreenAspectRatio() {
        return this.currentConfig.getDisplayAspectRatio() == 2 ? new Dimension(4, 3) : new Dimension(16, 9);
    }

    /**
     * Reverses the registration made in the constructor.
     */
    public void cleanup() {
        this.cm.removeGraphicsDevice(this);
    }
}
