/*
 * Does its whole check inside startXlet and reports through System.out lines that DSMCCObjectTest
 * matches as one block, so the wording and order of the println calls matter. The two asynchronous
 * loads call back into receiveEvent on the monitor that startXlet waits on, and the shared events
 * counter ends the wait once both have arrived. Any exception prints FAILED and skips the
 * remaining steps.
 */
package com.draratro.bdjstack.org.dvb.dsmcc.xlets;

import java.security.cert.X509Certificate;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.dvb.dsmcc.AsynchronousLoadingEvent;
import org.dvb.dsmcc.AsynchronousLoadingEventListener;
import org.dvb.dsmcc.DSMCCObject;
import org.dvb.dsmcc.NotLoadedException;

/**
 * Test xlet of the signed jar 07001: loads objects of the unsigned data jar 07002 (a plain
 * entry, a stream and a stream event), reads its own jar's signers, loads asynchronously an
 * entry (left loaded) and a missing one, and unloads twice; prints one line a step.
 */
public class DSMCCXlet implements Xlet, AsynchronousLoadingEventListener {
    /**
     * Number of load events received; receiveEvent writes it under this object's monitor and the
     * wait loop reads it there.
     */
    private int events = 0;

    public void initXlet(XletContext ctx) {
    }

    public void startXlet() {
        try {
            DSMCCObject plain = new DSMCCObject("/dsm/07002.jar/plain.txt");
            DSMCCObject stream = new DSMCCObject("/dsm/07002.jar/a.m2ts");
            DSMCCObject event = new DSMCCObject("/dsm/07002.jar/t.evt");
            plain.synchronousLoad();
            stream.synchronousLoad();
            event.synchronousLoad();
            System.out.println("KINDS " + kind(plain) + " " + kind(stream) + " " + kind(event));
            System.out.println("URL " + plain.getURL());
            // Path of this class's own entry in jar 07001, such as
            // /dsm/07001.jar/com/draratro/bdjstack/org/dvb/dsmcc/xlets/DSMCCXlet.class, so that
            // the signers of the signed jar can be read.
            DSMCCObject own = new DSMCCObject("/dsm/07001.jar/" + getClass().getName().replace('.', '/') + ".class");
            own.synchronousLoad();
            X509Certificate[][] signed = own.getSigners();
            // Prints the number of signer chains, the length of the first chain, then the count
            // for the unsigned plain entry; the test expects 1, 2 and 0.
            System.out.println("SIGNERS " + signed.length + " " + signed[0].length + " " + plain.getSigners().length);
            // Both loads start while the monitor is held, so neither callback can notify before
            // wait begins.
            synchronized (this) {
                new DSMCCObject("/dsm/07002.jar/plain.txt").asynchronousLoad(this);
                new DSMCCObject("/dsm/07002.jar/missing.txt").asynchronousLoad(this);
                // Waits at most 20 × 500 ms = 10 s; an early wake-up only rechecks the count.
                for (int i = 0; i < 20 && events < 2; i++) {
                    wait(500);
                }
            }
            plain.unload();
            try {
                // A second unload is expected to raise NotLoadedException; any other exception
                // falls to the outer catch.
                plain.unload();
            } catch (NotLoadedException e) {
                System.out.println("UNLOAD AGAIN " + e.getClass().getSimpleName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("FAILED " + e);
        }
    }

    private static String kind(DSMCCObject o) {
        return o.isStream() + "/" + o.isStreamEvent();
    }

    /**
     * Synchronized so that events++ and notifyAll run under the monitor startXlet waits on.
     */
    public synchronized void receiveEvent(AsynchronousLoadingEvent e) {
        System.out.println("EVENT " + e.getClass().getSimpleName() + " " + ((DSMCCObject)e.getSource()).getName());
        events++;
        notifyAll();
    }

    public void destroyXlet(boolean unconditional) {
    }
}
