package com.draratro.bdjstack.core.xlets.indexed;

/**
 * Packed in a jar found only through another jar's META-INF/INDEX.LIST.
 */
public class IndexedHelper {
    public String toString() {
        return "indexed";
    }
}
