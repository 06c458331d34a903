/*
 * Drives a TitleContext through a fixed series of calls and prints one line per step for
 * TitleSelectionTest to match. A listener turns each service context event into its class name
 * plus PSR 4 read on arrival and puts it in a queue. After each call that should raise an event,
 * the main thread waits up to ten seconds for the next entry, which keeps the prints in event
 * order. Denied makes select, start and stop calls on its own context and lists the calls that
 * threw SecurityException.
 */
package com.draratro.gemstack.javax.tv.service.selection.xlets;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.media.Player;
import javax.tv.locator.Locator;
import javax.tv.service.SIManager;
import javax.tv.service.Service;
import javax.tv.service.selection.InvalidServiceComponentException;
import javax.tv.service.selection.ServiceContentHandler;
import javax.tv.service.selection.ServiceContextEvent;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.service.selection.ServiceContextListener;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;

/**
 * Test xlet: selects playlists and titles in its TitleContext and prints what it gets, a line
 * each. Denied is the same without the right to select.
 */
public class SelectionXlet implements Xlet {
    private XletContext context;
    /**
     * The listener's thread fills this queue and startXlet drains it. poll returns null after ten
     * seconds with no event, and that null is printed as "null".
     */
    private LinkedBlockingQueue events = new LinkedBlockingQueue();

    public void initXlet(XletContext ctx) {
        context = ctx;
    }

    public void startXlet() {
        try {
            // If the service context is not a TitleContext, the cast throws and the catch below
            // prints FAILED.
            TitleContext tc = (TitleContext)ServiceContextFactory.getInstance().getServiceContext(context);
            tc.addListener(new ServiceContextListener() {
                public void receiveServiceContextEvent(ServiceContextEvent e) {
                    events.add(e.getClass().getSimpleName() + " PSR4 " + RegisterAccess.getInstance().getPSR(4));
                }
            });
            tc.select(locators("bd://1.PLAYLIST:00001"));
            System.out.println(events.poll(10, TimeUnit.SECONDS));
            // Selects a play item in the same playlist; its event is taken from the queue but not
            // printed.
            tc.select(locators("bd://1.PLAYLIST:00001.ITEM:00"));
            events.poll(10, TimeUnit.SECONDS);
            // At least two handlers are expected; with fewer, h[1] throws and FAILED is printed.
            ServiceContentHandler[] h = tc.getServiceContentHandlers();
            System.out.println("HANDLERS " + (h[0] instanceof Player) + " " + h[1].getClass().getSimpleName()
                               + " " + h[1].getServiceContentLocators()[0].toExternalForm());
            Service service = tc.getService();
            System.out.println("SERVICE " + (service instanceof Title) + " " + service.getLocator().toExternalForm());
            // Starting title 2 is expected to make the next event line show PSR4 2.
            tc.start((Title)SIManager.createInstance().getService(new BDLocator("bd://2")), true);
            System.out.println(events.poll(10, TimeUnit.SECONDS));
            try {
                tc.select(locators("bd://2.PLAYLIST:00002 bd://1.PLAYLIST:00002"));
            } catch (InvalidServiceComponentException e) {
                System.out.println("INVALID " + e.getMessage());
            }
            // Playlist 3 has no file on the test disc, so this selection fails and the test
            // expects the service to still be title 2.
            tc.select(locators("bd://1.PLAYLIST:00003"));
            System.out.println(events.poll(10, TimeUnit.SECONDS) + " RESTORED "
                               + tc.getService().getLocator().toExternalForm());
            tc.stop();
            System.out.println(events.poll(10, TimeUnit.SECONDS));
        } catch (Throwable t) {
            System.out.println("FAILED " + t);
        }
    }

    public void destroyXlet(boolean unconditional) {
    }

    static Locator[] locators(String urls) throws Exception {
        String[] s = urls.split(" ");
        Locator[] l = new Locator[s.length];
        for (int i = 0; i < s.length; i++) {
            l[i] = new BDLocator(s[i]);
        }
        return l;
    }

    public static class Denied implements Xlet {
        private XletContext context;

        public void initXlet(XletContext ctx) {
            context = ctx;
        }

        public void startXlet() {
            // Each refused call appends its name, so "DENIED select start stop" means all three
            // were refused; a call that succeeds leaves its word out.
            String result = "DENIED";
            try {
                TitleContext tc = (TitleContext)ServiceContextFactory.getInstance().getServiceContext(context);
                try {
                    tc.select(locators("bd://1"));
                } catch (SecurityException e) {
                    result += " select";
                }
                try {
                    tc.start((Title)SIManager.createInstance().getService(new BDLocator("bd://1")), false);
                } catch (SecurityException e) {
                    result += " start";
                }
                try {
                    tc.stop();
                } catch (SecurityException e) {
                    result += " stop";
                }
            } catch (Throwable t) {
                result += " FAILED " + t;
            }
            System.out.println(result);
        }

        public void destroyXlet(boolean unconditional) {
        }
    }
}
