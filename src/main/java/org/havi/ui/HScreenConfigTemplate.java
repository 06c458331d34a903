package org.havi.ui;

/**
 * What an application asks of a configuration: a priority for each preference, and for some an
 * object (PIXEL_RESOLUTION takes a java.awt.Dimension). Every preference starts as DONT_CARE.
 */
public abstract class HScreenConfigTemplate {
    public static final int REQUIRED = 1;
    public static final int PREFERRED = 2;
    public static final int DONT_CARE = 3;
    public static final int PREFERRED_NOT = 4;
    public static final int REQUIRED_NOT = 5;

    public static final int ZERO_BACKGROUND_IMPACT = 1;
    public static final int ZERO_GRAPHICS_IMPACT = 2;
    public static final int ZERO_VIDEO_IMPACT = 3;
    public static final int INTERLACED_DISPLAY = 4;
    public static final int FLICKER_FILTERING = 5;
    public static final int VIDEO_GRAPHICS_PIXEL_ALIGNED = 6;
    public static final int PIXEL_ASPECT_RATIO = 7;
    public static final int PIXEL_RESOLUTION = 8;
    public static final int SCREEN_RECTANGLE = 9;

    private int[] priorities = new int[15];
    private Object[] objects = new Object[15];

    protected HScreenConfigTemplate() {
        for (int i = 0; i < priorities.length; i++) {
            priorities[i] = DONT_CARE;
        }
    }

    public void setPreference(int preference, int priority) {
        setPreference(preference, null, priority);
    }

    public void setPreference(int preference, Object object, int priority) {
        priorities[preference] = priority;
        objects[preference] = object;
    }

    public int getPreferencePriority(int preference) {
        return priorities[preference];
    }

    public Object getPreferenceObject(int preference) {
        return objects[preference];
    }

    /**
     * Whether the configuration meets the REQUIRED and REQUIRED_NOT resolution, the one
     * preference in which the configurations of a device differ.
     */
    boolean supports(HScreenConfiguration configuration) {
        boolean same = configuration.getPixelResolution().equals(objects[PIXEL_RESOLUTION]);
        return priorities[PIXEL_RESOLUTION] == REQUIRED ? same : priorities[PIXEL_RESOLUTION] != REQUIRED_NOT || !same;
    }
}
