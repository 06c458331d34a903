package com.draratro.bdjstack.org.dvb.event;

/**
 * Start-up step of the stack's org.dvb.event support. The event manager is made on first use,
 * so nothing is left to prepare here.
 */
public class Init {

    public static void init() {
    }
}
