/*
 * Runs each background image load in turn on the player and prints one labelled line per outcome,
 * which HBackgroundImageTest matches. load blocks the start thread until a listener callback
 * stores the result. The flushed image is then reloaded and handed to the current background
 * configuration before the plane state is printed.
 */
package org.havi.ui.xlets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.havi.ui.HBackgroundImage;
import org.havi.ui.HScreen;
import org.havi.ui.HStillImageBackgroundConfiguration;
import org.havi.ui.event.HBackgroundImageEvent;
import org.havi.ui.event.HBackgroundImageListener;

/**
 * Test xlet: loads background images from BDMV/AUXDATA of the disc (whose path its jar's
 * disc.txt gives) by file name, URL and bytes, flushes and reloads one, and shows it on the
 * background plane.
 */
public class BackgroundXlet implements Xlet, HBackgroundImageListener {
    private String result;

    public void initXlet(XletContext ctx) {
    }

    public void startXlet() {
        try {
            // The first line of disc.txt is the disc root ending in a slash, so appending
            // BDMV/AUXDATA/ gives the image folder.
            String aux = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("disc.txt"))).readLine() + "BDMV/AUXDATA/";
            HBackgroundImage jpeg = new HBackgroundImage(aux + "a.jpg");
            System.out.println("FILE " + load(jpeg));
            System.out.println("URL " + load(new HBackgroundImage(new URL("file:" + aux + "b.png"))));
            System.out.println("BYTES " + load(new HBackgroundImage(Files.readAllBytes(Paths.get(aux + "a.jpg")))));
            System.out.println("MISSING " + load(new HBackgroundImage(aux + "none.jpg")));
            System.out.println("NO IMAGE " + load(new HBackgroundImage("no image".getBytes())));
            jpeg.flush();
            System.out.println("FLUSHED " + jpeg.getWidth() + "x" + jpeg.getHeight() + " AGAIN " + load(jpeg));
            ((HStillImageBackgroundConfiguration)HScreen.getDefaultHScreen().getDefaultHBackgroundDevice().getCurrentConfiguration()).displayImage(jpeg);
            System.out.println("PLANES " + host.Planes.getState());
        } catch (Exception e) {
            // Failures go to stdout so they appear in the output the test prints when an assertion
            // fails.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Loads the image and waits for its event: "loaded WxH" or "failed <id>".
     */
    private synchronized String load(HBackgroundImage image) throws InterruptedException {
        // Cleared first so a result left by the previous load is not returned for this one.
        result = null;
        image.load(this);
        long end = System.currentTimeMillis() + 5000;
        while (result == null && System.currentTimeMillis() < end) {
            // wait releases the monitor so the synchronized callbacks can store a result; the loop
            // rechecks it and the five-second deadline after each wake-up, and returns null on
            // timeout.
            wait(500);
        }
        return result;
    }

    public synchronized void imageLoaded(HBackgroundImageEvent e) {
        HBackgroundImage image = (HBackgroundImage)e.getSource();
        result = "loaded " + image.getWidth() + "x" + image.getHeight();
        notifyAll();
    }

    public synchronized void imageLoadFailed(HBackgroundImageEvent e) {
        result = "failed " + e.getID();
        notifyAll();
    }

    public void destroyXlet(boolean unconditional) {
    }
}
