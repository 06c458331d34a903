package com.draratro.bdjstack.core;

import java.util.Vector;

/**
 * Knows which disc jars running applications are loaded from (their host paths, e.g.
 * <vfs root>BDMV/JAR/00001.jar). The launcher records a jar when it starts an application and
 * forgets it when the application is destroyed.
 */
public class AppCacheManager {
    private static Vector loaded = new Vector();

    /**
     * True when the jar at the host path is the jar of a running application.
     */
    public static boolean isLoaded(String path) {
        return loaded.contains(path);
    }

    static void add(String path) {
        loaded.addElement(path);
    }

    static void remove(String path) {
        loaded.removeElement(path);
    }
}
