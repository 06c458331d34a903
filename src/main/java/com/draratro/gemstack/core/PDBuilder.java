package com.draratro.gemstack.core;

import java.net.URL;
import java.security.ProtectionDomain;

/**
 * Builds the protection domain of an application. The stack sets the one builder in use at
 * start, and the launcher asks it for each application.
 */
public abstract class PDBuilder {
    private static PDBuilder builder;

    public static void set(PDBuilder pdBuilder) {
        builder = pdBuilder;
    }

    public static PDBuilder get() {
        return builder;
    }

    public abstract ProtectionDomain build(URL url, CoreAppId id);

    public abstract ProtectionDomain build(URL url, CoreAppId id, String bdjo, String[] aa);
}
