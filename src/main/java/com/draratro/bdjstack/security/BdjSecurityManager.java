package com.draratro.bdjstack.security;

/**
 * The stack's SecurityManager. It decides nothing itself: every check goes to the access
 * controller, so the domains on the stack and the policy in force (BdjPolicyImpl once Init has
 * set it) decide.
 */
public class BdjSecurityManager extends SecurityManager {
    public static void init() {
        System.setSecurityManager(new BdjSecurityManager());
    }
}
