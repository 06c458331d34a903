package com.draratro.bdjstack.core.xlets;

/**
 * Packed in the jar that LaunchXlet's manifest names in Class-Path.
 */
public class ClassPathHelper {
    public String toString() {
        return "classpath";
    }
}
