package com.draratro.gemstack.resources;

/**
 * Start-up step of the stack's resource management. No resource is held before an application
 * asks for one, so nothing is left to prepare here.
 */
public class ResourceManager {

    public static void init() {
    }
}
