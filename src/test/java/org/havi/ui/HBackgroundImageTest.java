/*
 * Tests background image loading through a listener that turns each load outcome into one string
 * on a shared queue, which the load helper then polls. Direct tests cover file path, URL and byte
 * sources, failures and flush. The last test builds a disc whose jar carries BackgroundXlet, runs
 * it on the player and matches its printed lines.
 */
package org.havi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.havi.ui.event.HBackgroundImageEvent;
import org.havi.ui.event.HBackgroundImageListener;
import org.havi.ui.xlets.BackgroundXlet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Background images: the load events, flush, and an xlet's loads and display on the player.
 */
public class HBackgroundImageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by the listener and load: each callback adds one entry and each load call takes one.
     */
    private LinkedBlockingQueue events = new LinkedBlockingQueue();
    private HBackgroundImageListener listener = new HBackgroundImageListener() {
        public void imageLoaded(HBackgroundImageEvent e) {
            HBackgroundImage image = (HBackgroundImage)e.getSource();
            // The size is read from the event's source when the callback runs, so a loaded entry
            // records the dimensions the image reports at that moment.
            events.add("loaded " + e.getID() + " " + image.getWidth() + "x" + image.getHeight());
        }

        public void imageLoadFailed(HBackgroundImageEvent e) {
            events.add("failed " + e.getID());
        }
    };

    /**
     * Encodes a blank RGB image of the given size with ImageIO, giving real JPEG or PNG bytes.
     */
    static byte[] image(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private String load(HBackgroundImage image) throws InterruptedException {
        image.load(listener);
        // Waits up to five seconds; a timeout returns null, which fails the calling assertEquals.
        return (String)events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void loadReportsEachOutcomeToItsListener() throws Exception {
        File jpeg = tmp.newFile("a.jpg");
        Files.write(jpeg.toPath(), image("jpg", 64, 48));
        File png = tmp.newFile("b.png");
        Files.write(png.toPath(), image("png", 32, 16));
        assertEquals("loaded 1 64x48", load(new HBackgroundImage(jpeg.getPath())));
        assertEquals("loaded 1 32x16", load(new HBackgroundImage(png.toURI().toURL())));
        assertEquals("loaded 1 64x48", load(new HBackgroundImage(image("jpg", 64, 48))));
        // The expected id is 2 for a missing file path, but 3 for undecodable bytes and, on the
        // next line, for a missing URL.
        assertEquals("failed 2", load(new HBackgroundImage(new File(tmp.getRoot(), "none.jpg").getPath())));
        assertEquals("failed 3", load(new HBackgroundImage("no image".getBytes())));
        assertEquals("failed 3", load(new HBackgroundImage(new File(tmp.getRoot(), "none.png").toURI().toURL())));
        // The pause lets any late or duplicate event arrive, so the empty check proves each load
        // reported exactly once.
        Thread.sleep(200);
        assertTrue(events.isEmpty());
    }

    @Test
    public void flushForgetsTheImageAndTheNextLoadDecodesAgain() throws Exception {
        File jpeg = tmp.newFile("a.jpg");
        Files.write(jpeg.toPath(), image("jpg", 64, 48));
        HBackgroundImage image = new HBackgroundImage(jpeg.getPath());
        assertEquals("loaded 1 64x48", load(image));
        assertEquals("loaded 1 64x48", load(image));
        image.flush();
        assertEquals(-1, image.getWidth());
        assertEquals(-1, image.getHeight());
        // The file is rewritten at 20x10, so a 20x10 result proves the load after flush read the
        // file again instead of reusing the 64x48 decode.
        Files.write(jpeg.toPath(), image("jpg", 20, 10));
        assertEquals("loaded 1 20x10", load(image));
    }

    @Test
    public void xletLoadsImagesAndShowsOneOnTheBackgroundPlane() throws Exception {
        Disc disc = new Disc(tmp.newFolder());
        new File(disc.root, "BDMV/AUXDATA").mkdirs();
        Files.write(new File(disc.root, "BDMV/AUXDATA/a.jpg").toPath(), image("jpg", 64, 48));
        Files.write(new File(disc.root, "BDMV/AUXDATA/b.png").toPath(), image("png", 32, 16));
        // The jar holds BackgroundXlet with its nested classes, plus disc.txt containing the
        // canonical disc root with a trailing slash.
        disc.jar("00001", null, BackgroundXlet.class, "org/havi/ui/xlets/disc.txt", (disc.root.getCanonicalPath() + "/").getBytes());
        // The xlet argument is jarId:class:orgId:appId, with org and app ids in hex.
        Player p = Player.run(disc.root, Collections.<String>emptyList(), "--xlet", "00001:" + BackgroundXlet.class.getName() + ":1:1");
        assertTrue(p.toString(), p.out.contains("FILE loaded 64x48\nURL loaded 32x16\nBYTES loaded 64x48\nMISSING failed 2\nNO IMAGE failed 3\n"
                                                + "FLUSHED -1x-1 AGAIN loaded 64x48\nPLANES graphics 1920x1080 stereo 0, background 1920x1080 stereo 0 color 0,0,0 image 64x48"));
    }
}
