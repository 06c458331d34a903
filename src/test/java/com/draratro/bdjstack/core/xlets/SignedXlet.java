package com.draratro.bdjstack.core.xlets;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

/**
 * Test xlet of a signed disc jar, to which an unsigned class (Intruder) is added after signing.
 */
public class SignedXlet implements Xlet {
    public void initXlet(XletContext ctx) {
    }

    public void startXlet() {
        try {
            new Intruder();
            System.out.println("UNSIGNED LOADED");
        } catch (LinkageError e) {
            System.out.println("UNSIGNED REFUSED");
        }
    }

    public void destroyXlet(boolean unconditional) {
    }
}
