/*
 * The unit tests share this VM's default graphics and background devices through static fields,
 * once the native library is loaded, so a configuration or listener left by one test carries over
 * to the next; the change test ends by putting the default graphics configuration back. Templates
 * are built with one preference and compared through their pixel resolutions. The xlet test builds
 * a disc holding ScreenXlet, runs it with Player.run under profiles 2 and 5, and matches the lines
 * it prints for each.
 */
package com.draratro.bdjstack.org.havi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.gemstack.core.CoreAppId;
import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.awt.Dimension;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

import org.havi.ui.HBackgroundConfigTemplate;
import org.havi.ui.HBackgroundDevice;
import org.havi.ui.HConfigurationException;
import org.havi.ui.HGraphicsConfigTemplate;
import org.havi.ui.HGraphicsConfiguration;
import org.havi.ui.HGraphicsDevice;
import org.havi.ui.HScreen;
import org.havi.ui.HScreenConfigTemplate;
import org.havi.ui.event.HScreenConfigurationEvent;
import org.havi.ui.event.HScreenConfigurationListener;
import org.havi.ui.xlets.ScreenXlet;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Screen devices on a 2D player without 50 Hz video (the unit tests), and an xlet's view of them
 * on the player for profiles 2 and 5.
 */
public class ScreenDevicesTest {
    /**
     * Holds a new Disc folder for each run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static, so every test acts on the same two devices.
     */
    private static HGraphicsDevice graphics;
    private static HBackgroundDevice background;

    @BeforeClass
    public static void screen() {
        // The native library named by bdj.native is loaded before HScreen is asked for its
        // devices.
        System.load(System.getProperty("bdj.native"));
        graphics = HScreen.getDefaultHScreen().getDefaultHGraphicsDevice();
        background = HScreen.getDefaultHScreen().getDefaultHBackgroundDevice();
    }

    private static HGraphicsConfigTemplate graphicsTemplate(int preference, Object object, int priority) {
        HGraphicsConfigTemplate template = new HGraphicsConfigTemplate();
        template.setPreference(preference, object, priority);
        return template;
    }

    /**
     * Null when no configuration meets the template; otherwise its resolution, so asserts compare
     * Dimensions.
     */
    private static Dimension best(HGraphicsConfigTemplate template) {
        HGraphicsConfiguration best = graphics.getBestConfiguration(template);
        return (best == null) ? null : best.getPixelResolution();
    }

    @Test
    public void bestConfigurationMeetsTheTemplate() {
        // Requiring 1280x720 finds it, 1000x700 finds nothing, and excluding or disfavouring
        // 1920x1080 both give 1280x720.
        int r = HScreenConfigTemplate.PIXEL_RESOLUTION;
        assertEquals(new Dimension(1280, 720), best(graphicsTemplate(r, new Dimension(1280, 720), HScreenConfigTemplate.REQUIRED)));
        assertNull(best(graphicsTemplate(r, new Dimension(1000, 700), HScreenConfigTemplate.REQUIRED)));
        assertEquals(new Dimension(1280, 720), best(graphicsTemplate(r, new Dimension(1920, 1080), HScreenConfigTemplate.REQUIRED_NOT)));
        assertEquals(new Dimension(720, 480), best(graphicsTemplate(r, new Dimension(720, 480), HScreenConfigTemplate.PREFERRED)));
        assertEquals(new Dimension(1280, 720), best(graphicsTemplate(r, new Dimension(1920, 1080), HScreenConfigTemplate.PREFERRED_NOT)));
        // The first template cannot be met, so the result comes from the second.
        assertEquals(new Dimension(720, 480), graphics.getBestConfiguration(new HGraphicsConfigTemplate[] {
            graphicsTemplate(r, new Dimension(1000, 700), HScreenConfigTemplate.REQUIRED),
            graphicsTemplate(r, new Dimension(720, 480), HScreenConfigTemplate.REQUIRED)}).getPixelResolution());
        HBackgroundConfigTemplate backgroundTemplate = new HBackgroundConfigTemplate();
        backgroundTemplate.setPreference(r, new Dimension(960, 540), HScreenConfigTemplate.REQUIRED);
        // The background has no 960x540, matching the xlet's BACKGROUND line, which lacks the
        // 960x540 that GRAPHICS lists.
        assertNull(background.getBestConfiguration(backgroundTemplate));
    }

    @Test
    public void templatesThePlanesCannotMeetFindNothing() {
        // VIDEO_MIXING is met neither when excluded with null nor when required with an object.
        assertNull(best(graphicsTemplate(HGraphicsConfigTemplate.VIDEO_MIXING, null, HScreenConfigTemplate.REQUIRED_NOT)));
        assertNull(best(graphicsTemplate(HGraphicsConfigTemplate.VIDEO_MIXING, new Dimension(1, 1), HScreenConfigTemplate.REQUIRED)));
        Dimension current = graphics.getCurrentConfiguration().getPixelResolution();
        HGraphicsConfigTemplate template = graphicsTemplate(HScreenConfigTemplate.PIXEL_RESOLUTION, current, HScreenConfigTemplate.REQUIRED_NOT);
        // Zero graphics impact together with any resolution other than the current one gives
        // nothing.
        template.setPreference(HScreenConfigTemplate.ZERO_GRAPHICS_IMPACT, HScreenConfigTemplate.REQUIRED);
        assertNull(best(template));
        // Replaces the resolution preference; with the current resolution required, zero impact is
        // met by the current configuration.
        template.setPreference(HScreenConfigTemplate.PIXEL_RESOLUTION, current, HScreenConfigTemplate.REQUIRED);
        assertEquals(current, best(template));
    }

    /**
     * A thread-safe queue, since reports may come on another thread; each report adds the
     * listener's name.
     */
    private static HScreenConfigurationListener told(final LinkedBlockingQueue reports, final String name) {
        return new HScreenConfigurationListener() {
            public void report(HScreenConfigurationEvent e) {
                reports.add(name);
            }
        };
    }

    @Test
    public void aListenerWhoseTemplateTheCurrentConfigurationMissesIsToldAlone() throws Exception {
        LinkedBlockingQueue reports = new LinkedBlockingQueue();
        HScreenConfigurationListener plain = told(reports, "plain");
        // The plain listener, added without a template, must never be reported.
        graphics.addScreenConfigurationListener(plain);
        background.addScreenConfigurationListener(plain);
        graphics.addScreenConfigurationListener(told(reports, "graphics"),
                                                graphicsTemplate(HScreenConfigTemplate.PIXEL_RESOLUTION, new Dimension(720, 480), HScreenConfigTemplate.REQUIRED));
        HBackgroundConfigTemplate backgroundTemplate = new HBackgroundConfigTemplate();
        backgroundTemplate.setPreference(HScreenConfigTemplate.PIXEL_RESOLUTION, new Dimension(720, 480), HScreenConfigTemplate.REQUIRED);
        background.addScreenConfigurationListener(told(reports, "background"), backgroundTemplate);
        // Gives reports made after adding time to arrive before the queue is read.
        Thread.sleep(300);
        // Removed because the devices are shared, and plain would stay registered for later tests.
        graphics.removeScreenConfigurationListener(plain);
        background.removeScreenConfigurationListener(plain);
        // Only the two templated listeners, both with a required 720x480, are told, and in the
        // order they were added.
        assertEquals("[graphics, background]", reports.toString());
    }

    @Test
    public void changesAreRefusedWithoutReservationOrOutsideTheDevice() throws Exception {
        // Key 77 and its own ThreadGroup; it is added only around the thread's run and removed in
        // finally, so the later sets below run outside any application.
        CoreAppContext app = new CoreAppContext(new CoreAppId(1, 1), 77, null, new ThreadGroup("app"));
        final HGraphicsConfiguration hd = graphics.getConfigurations()[1];
        final HGraphicsConfiguration qhd = graphics.getConfigurations()[4];
        final Object[] results = new Object[3];
        Thread t = new Thread(app.getThreadGroup(), new Runnable() {
            public void run() {
                results[0] = set(hd);
                results[1] = set(qhd);
                try {
                    results[2] = Boolean.valueOf(background.setBackgroundConfiguration(background.getConfigurations()[1]));
                } catch (Exception e) {
                    results[2] = e.getClass().getSimpleName();
                }
            }
        });
        CoreAppContext.add(app);
        try {
            t.start();
            t.join();
        } finally {
            CoreAppContext.remove(app);
        }
        // Inside the application, hd is refused and qhd is accepted, and so is left current; the
        // background change is refused and it stays at 1920x1080.
        assertEquals("HPermissionDeniedException", results[0]);
        assertEquals("true", results[1]);
        assertEquals("HPermissionDeniedException", results[2]);
        assertSame(qhd, graphics.getCurrentConfiguration());
        assertEquals(new Dimension(1920, 1080), background.getCurrentConfiguration().getPixelResolution());
        // Outside the application, a configuration built with (4, 3) is refused, and the default
        // is accepted, which puts the device back for later tests.
        assertEquals("HConfigurationException", set(new GraphicsConfiguration(4, 3)));
        assertEquals("true", set(graphics.getDefaultConfiguration()));
    }

    /**
     * Gives "true"/"false" or the exception's simple name, so results compare as strings.
     */
    private static String set(HGraphicsConfiguration configuration) {
        try {
            return String.valueOf(graphics.setGraphicsConfiguration(configuration));
        } catch (Exception e) {
            return e.getClass().getSimpleName();
        }
    }

    /**
     * The caller's options come first and "--xlet 00001:<ScreenXlet>:1:1" last; the run must print
     * LAUNCHED before its output is returned.
     */
    private String run(String... args) throws Exception {
        Disc disc = new Disc(tmp.newFolder());
        disc.jar("00001", null, ScreenXlet.class);
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--xlet";
        all[args.length + 1] = "00001:" + ScreenXlet.class.getName() + ":1:1";
        Player p = Player.run(disc.root, Collections.<String>emptyList(), all);
        assertTrue(p.toString(), p.out.contains("LAUNCHED"));
        return p.out;
    }

    /**
     * Lines expected under every profile, checked after the BACKGROUND line of each run.
     */
    private static final String COMMON = "BEST 1280x720 null\nUNRESERVED org.havi.ui.HPermissionDeniedException\nRESERVED true true\n"
        + "EVENT true BACKGROUND NOW 1280x720";

    @Test
    public void xletSeesTheScreenOfEachProfile() throws Exception {
        // Profile 2: graphics lists 960x540, which background does not; TWO PLANES is refused with
        // HConfigurationException and 3D is false false.
        String out = run("--profile", "2");
        assertTrue(out, out.contains("GRAPHICS 1920x1080 1280x720 720x480 720x480 960x540\nBACKGROUND 1920x1080 1280x720 720x480 720x480\n" + COMMON
                                     + "\nPLANES graphics 1280x720 stereo 0, background 1280x720 stereo 0 color 0,0,0 image 0x0, repaints 0\n"
                                     + "TWO PLANES org.havi.ui.HConfigurationException\n3D false false\nSTACK cba\n"));
        // Profile 5 with psr24 20 adds both +1 and +2 configurations and gives TWO PLANES true;
        // with 80, only +1 is added and TWO PLANES is false, and 3D is true true in both.
        out = run("--profile", "5", "--psr24", "20");
        assertTrue(out, out.contains("GRAPHICS 1920x1080 1280x720 720x480 720x480 960x540 1920x1080+1 1920x1080+2 1280x720+1 1280x720+2\n"
                                     + "BACKGROUND 1920x1080 1280x720 720x480 720x480 1920x1080+1 1920x1080+2 1280x720+1 1280x720+2\n" + COMMON));
        assertTrue(out, out.contains("TWO PLANES true\n3D true true\n"));
        out = run("--profile", "5", "--psr24", "80");
        assertTrue(out, out.contains("GRAPHICS 1920x1080 1280x720 720x480 720x480 960x540 1920x1080+1 1280x720+1\n"
                                     + "BACKGROUND 1920x1080 1280x720 720x480 720x480 1920x1080+1 1280x720+1\n" + COMMON));
        assertTrue(out, out.contains("TWO PLANES false\n3D true true\n"));
    }
}
