package com.draratro.bdjstack.org.havi.ui;

import com.draratro.bdjstack.core.SysProfile;
import com.draratro.gemstack.core.CoreAppContext;

import java.awt.Dimension;
import java.util.Vector;

import org.bluray.system.RegisterAccess;
import org.havi.ui.HBackgroundConfigTemplate;
import org.havi.ui.HBackgroundConfiguration;
import org.havi.ui.HGraphicsConfigTemplate;
import org.havi.ui.HGraphicsConfiguration;
import org.havi.ui.HScreen;
import org.havi.ui.HScreenConfigTemplate;
import org.havi.ui.HScreenConfiguration;
import org.havi.ui.HScreenDevice;
import org.havi.ui.HVideoConfiguration;
import org.midebex.s3d.ui.S3DProperty;

/**
 * The screen's devices and the rules their configurations follow. A configuration set on one
 * device switches its plane on the player, and the devices of the other kind follow it where
 * they have a configuration of the same resolution and aspect ratio.
 */
public class ConfigurationManager {
    private static final int GRAPHICS_PLANE = 0;
    private static final int BACKGROUND_PLANE = 1;
    /**
     * Width and height of each resolution code; codes 0 and 3 are not used.
     */
    private static final int[][] SIZES = {null, {1920, 1080}, {1280, 720}, null, {720, 576}, {720, 480}, {960, 540}};

    private static ConfigurationManager instance;

    private Vector graphicsDevices = new Vector();
    private Vector backgroundDevices = new Vector();

    private ConfigurationManager() {
    }

    public static synchronized ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    static Dimension getSize(int resolution) {
        return new Dimension(SIZES[resolution][0], SIZES[resolution][1]);
    }

    public void addGraphicsDevice(HGraphicsDeviceImpl device) {
        graphicsDevices.addElement(device);
    }

    public void removeGraphicsDevice(HGraphicsDeviceImpl device) {
        graphicsDevices.removeElement(device);
    }

    public void addBackgroundDevice(HBackgroundDeviceImpl device) {
        backgroundDevices.addElement(device);
    }

    public void removeBackgroundDevice(HBackgroundDeviceImpl device) {
        backgroundDevices.removeElement(device);
    }

    /**
     * The 720x576 settings exist on a player with 50 and 25 Hz video (PSR 29, bit 1).
     */
    public boolean supportsPAL() {
        return (RegisterAccess.getInstance().getPSR(29) & 0x2) != 0;
    }

    /**
     * The player shows stereoscopic planes when its profile supports full or limited 3D.
     */
    public boolean is3dOutputMode() {
        return SysProfile.supportsStereoBDJ(SysProfile.FULL_3D | SysProfile.LIMITED_3D);
    }

    /**
     * The planes always have what the templates' other preferences name (zero impact handled
     * by isValidTemplate, pixel alignment, video mixing, mattes, scaling), so only REQUIRED_NOT
     * fails; an object preference that is REQUIRED must name a video configuration.
     */
    public static boolean isValidPriority(HScreenConfigTemplate template, int preference, boolean objectPreference) {
        int priority = template.getPreferencePriority(preference);
        if (objectPreference && priority == HScreenConfigTemplate.REQUIRED && !(template.getPreferenceObject(preference) instanceof HVideoConfiguration)) {
            return false;
        }
        return priority != HScreenConfigTemplate.REQUIRED_NOT;
    }

    /**
     * Only keeping the current configuration leaves the device itself unchanged, so a template
     * that requires zero impact on it is valid only when the current configuration meets it.
     */
    public boolean isValidTemplate(HGraphicsConfigTemplate template, GraphicsConfiguration current) {
        return template.getPreferencePriority(HScreenConfigTemplate.ZERO_GRAPHICS_IMPACT) != HScreenConfigTemplate.REQUIRED || template.isConfigSupported(current);
    }

    public boolean isValidTemplate(HBackgroundConfigTemplate template, BackgroundConfiguration current) {
        return template.getPreferencePriority(HScreenConfigTemplate.ZERO_BACKGROUND_IMPACT) != HScreenConfigTemplate.REQUIRED || template.isConfigSupported(current);
    }

    /**
     * One entry per configuration, in their order: true for those that meet the template and,
     * among them, best meet its PREFERRED or PREFERRED_NOT resolution.
     */
    public boolean[] getConfigMatches(HGraphicsConfigTemplate template, GraphicsConfiguration[] configurations) {
        boolean[] matches = new boolean[configurations.length];
        for (int i = 0; i < configurations.length; i++) {
            matches[i] = template.isConfigSupported(configurations[i]);
        }
        return preferred(template, configurations, matches);
    }

    public boolean[] getConfigMatches(HBackgroundConfigTemplate template, BackgroundConfiguration[] configurations) {
        boolean[] matches = new boolean[configurations.length];
        for (int i = 0; i < configurations.length; i++) {
            matches[i] = template.isConfigSupported(configurations[i]);
        }
        return preferred(template, configurations, matches);
    }

    private static boolean[] preferred(HScreenConfigTemplate template, HScreenConfiguration[] configurations, boolean[] matches) {
        int priority = template.getPreferencePriority(HScreenConfigTemplate.PIXEL_RESOLUTION);
        if (priority != HScreenConfigTemplate.PREFERRED && priority != HScreenConfigTemplate.PREFERRED_NOT) {
            return matches;
        }
        Object resolution = template.getPreferenceObject(HScreenConfigTemplate.PIXEL_RESOLUTION);
        boolean[] preferred = new boolean[matches.length];
        boolean found = false;
        for (int i = 0; i < matches.length; i++) {
            preferred[i] = matches[i] && configurations[i].getPixelResolution().equals(resolution) == (priority == HScreenConfigTemplate.PREFERRED);
            found |= preferred[i];
        }
        return found ? preferred : matches;
    }

    /**
     * A configuration is accepted when it is one of every registered device of its kind.
     */
    public boolean isAcceptedChangeConfig(HGraphicsConfiguration configuration) {
        Object[] devices = graphicsDevices.toArray();
        for (int i = 0; i < devices.length; i++) {
            if (!((HGraphicsDeviceImpl)devices[i]).isValidConfiguration(configuration)) {
                return false;
            }
        }
        return true;
    }

    public boolean isAcceptedChangeConfig(HBackgroundConfiguration configuration) {
        Object[] devices = backgroundDevices.toArray();
        for (int i = 0; i < devices.length; i++) {
            if (!((HBackgroundDeviceImpl)devices[i]).isValidConfiguration(configuration)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A stereoscopic setting needs 3D output and a 1920x1080 or 1280x720 resolution.
     */
    public boolean isAcceptedChangeConfigS3D(int resolution, boolean s3d) {
        return !s3d || (is3dOutputMode() && (resolution == 1 || resolution == 2));
    }

    /**
     * The stack itself always may; an application must hold the reservation of each device
     * flagged. The screen has no video device here, so the video flag asks for nothing.
     */
    public boolean hasConfigPermission(boolean background, boolean graphics, boolean video) {
        CoreAppContext context = CoreAppContext.getContext();
        if (context.getCoreAppId() == null) {
            return true;
        }
        HScreen screen = HScreen.getDefaultHScreen();
        return (!background || holds(screen.getDefaultHBackgroundDevice(), context)) && (!graphics || holds(screen.getDefaultHGraphicsDevice(), context));
    }

    private static boolean holds(HScreenDevice device, CoreAppContext context) {
        return device.getClient() != null && CoreAppContext.getContext(device.getClient()) == context;
    }

    /**
     * Switches the graphics plane; every graphics device records the setting and tells its
     * listeners, and each background device with the same setting follows.
     */
    public boolean setGraphicsConfiguration(int resolution, int aspectRatio, S3DProperty s3d) {
        setPlane(GRAPHICS_PLANE, resolution, s3d);
        Object[] devices = graphicsDevices.toArray();
        for (int i = 0; i < devices.length; i++) {
            ((HGraphicsDeviceImpl)devices[i]).changeInternalConfiguration(resolution, aspectRatio, s3d);
            ((HGraphicsDeviceImpl)devices[i]).fireConfigurationEvent();
        }
        devices = backgroundDevices.toArray();
        for (int i = 0; i < devices.length; i++) {
            HBackgroundDeviceImpl device = (HBackgroundDeviceImpl)devices[i];
            if (device.changeInternalConfiguration(resolution, aspectRatio, s3d)) {
                setPlane(BACKGROUND_PLANE, resolution, device.currentConfig.getS3D());
                device.fireConfigurationEvent();
            }
        }
        return true;
    }

    /**
     * Switches the background plane; every background device records the setting and tells its
     * listeners, and each graphics device with the same setting follows.
     */
    public boolean setBackgroundConfiguration(int resolution, int aspectRatio, S3DProperty s3d) {
        setPlane(BACKGROUND_PLANE, resolution, s3d);
        Object[] devices = backgroundDevices.toArray();
        for (int i = 0; i < devices.length; i++) {
            ((HBackgroundDeviceImpl)devices[i]).changeInternalConfiguration(resolution, aspectRatio, s3d);
            ((HBackgroundDeviceImpl)devices[i]).fireConfigurationEvent();
        }
        devices = graphicsDevices.toArray();
        for (int i = 0; i < devices.length; i++) {
            HGraphicsDeviceImpl device = (HGraphicsDeviceImpl)devices[i];
            if (device.changeInternalConfiguration(resolution, aspectRatio, s3d)) {
                setPlane(GRAPHICS_PLANE, resolution, device.currentConfig.getS3D());
                device.fireConfigurationEvent();
            }
        }
        return true;
    }

    private void setPlane(int plane, int resolution, S3DProperty s3d) {
        setPlane(plane, SIZES[resolution][0], SIZES[resolution][1], isTwod(s3d) ? 0 : isTwoPlanes(s3d) ? 2 : 1);
    }

    /**
     * Sets a plane of the player: its size and its stereo mode (0 2D, 1 one plane, 2 two planes).
     */
    private static native void setPlane(int plane, int width, int height, int stereo);

    public boolean isTwod(S3DProperty s3d) {
        return s3d == null;
    }

    public boolean isTwoPlanes(S3DProperty s3d) {
        return s3d == S3DProperty.TWO_PLANES;
    }

    public boolean compareS3D(S3DProperty s3d, S3DProperty other) {
        return s3d == other;
    }
}
