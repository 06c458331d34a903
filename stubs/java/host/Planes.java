package host;

/**
 * Stand-in for what the player's display shows: reads back the plane state that the planes
 * stand-in of the native core (stubs/native/planes.c) keeps, so a run can print it.
 */
public class Planes {
    private Planes() {
    }

    /**
     * "graphics WxH stereo S, background WxH stereo S color R,G,B image WxH, repaints N" (image
     * 0x0 until one is shown; stereo 0 2D, 1 one plane, 2 two planes).
     */
    public static native String getState();
}
