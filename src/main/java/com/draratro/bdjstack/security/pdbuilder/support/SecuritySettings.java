package com.draratro.bdjstack.security.pdbuilder.support;

/**
 * The player's security policy setting. The stack has one policy, the standard BD-J one (0),
 * which PDBuilderImpl applies.
 */
public class SecuritySettings {
    public static int getSecurityPolicy() {
        return 0;
    }
}
