package com.draratro.bdjstack.org.dvb.dsmcc;

import java.io.File;
import java.util.Hashtable;

/**
 * The file cache of disc jars: a jar (by its host path) is held while a DSMCCObject has it
 * loaded. Loads are counted per jar, and the jar is released when its last load is undone.
 */
public class FileCacheManager {
    /**
     * Host path of each held jar to its load count (an int[1]).
     */
    static Hashtable held = new Hashtable();

    /**
     * Holds the jar at the host path once more; answers whether it is now held, false (nothing
     * held) when no such jar exists.
     */
    public static boolean load(String path) {
        if (!new File(path).isFile()) {
            return false;
        }
        synchronized (held) {
            int[] count = (int[])held.get(path);
            if (count == null) {
                count = new int[1];
                held.put(path, count);
            }
            count[0]++;
        }
        return true;
    }

    /**
     * Undoes one load of the jar; the last one releases it.
     */
    public static void unload(String path) {
        synchronized (held) {
            int[] count = (int[])held.get(path);
            if (count != null && --count[0] == 0) {
                held.remove(path);
            }
        }
    }
}
