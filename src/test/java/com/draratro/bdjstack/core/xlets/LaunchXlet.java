package com.draratro.bdjstack.core.xlets;

import com.draratro.bdjstack.core.xlets.indexed.IndexedHelper;
import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppState;
import com.draratro.mhpstack.mhpsupport.appsupport.AppObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

/**
 * Test xlet of an unsigned disc jar: prints its ids, a resource of its jar, the classes it takes
 * from its Class-Path jar and an indexed jar, whether Subject is visible, and its destruction.
 */
public class LaunchXlet implements Xlet {
    public void initXlet(XletContext ctx) {
        System.out.println("IDS " + ctx.getXletProperty("dvb.org.id") + " " + ctx.getXletProperty("dvb.app.id"));
        final CoreAppContext app = CoreAppContext.getContext();
        new AppObject() {
            public void cleanup(int appKey) {
                System.out.println("CLEANUP " + (appKey == app.getAppKey()) + " state " + CoreAppState.getState(app));
            }
        }.registerCleanup(app.getAppKey());
    }

    public void startXlet() {
        try {
            System.out.println("RESOURCE " + new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("hello.txt"))).readLine());
        } catch (Exception e) {
            System.out.println("RESOURCE " + e);
        }
        System.out.println("CLASSES " + new ClassPathHelper() + " " + new IndexedHelper());
        try {
            Class.forName("javax.security.auth.Subject");
            System.out.println("SUBJECT VISIBLE");
        } catch (ClassNotFoundException e) {
            System.out.println("SUBJECT HIDDEN");
        }
    }

    public void destroyXlet(boolean unconditional) {
        System.out.println("DESTROY XLET " + unconditional);
    }
}
