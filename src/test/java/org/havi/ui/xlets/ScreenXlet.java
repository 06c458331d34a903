/*
 * Exercises the default screen's graphics and background devices from inside the player and prints
 * labelled lines: the configurations each offers, best matches for required resolutions, a
 * configuration change before and after reserving the device, the change event, plane state, a
 * two-plane setting, the 3D helper classes and a sequence of stacking moves. The configuration
 * listener and the start thread share the event field under the xlet's monitor.
 */
package org.havi.ui.xlets;

import com.draratro.bdjstack.org.havi.ui.BackgroundConfiguration;
import com.draratro.bdjstack.org.havi.ui.GraphicsConfiguration;

import java.awt.Component;
import java.awt.Dimension;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.davic.resources.ResourceClient;
import org.havi.ui.HBackgroundDevice;
import org.havi.ui.HContainer;
import org.havi.ui.HGraphicsConfigTemplate;
import org.havi.ui.HGraphicsDevice;
import org.havi.ui.HScreen;
import org.havi.ui.HScreenConfigTemplate;
import org.havi.ui.HScreenConfiguration;
import org.havi.ui.event.HScreenConfigurationEvent;
import org.havi.ui.event.HScreenConfigurationListener;
import org.midebex.s3d.ti.StereoscopicCodingType;
import org.midebex.s3d.ui.DirectDrawS3D;
import org.midebex.s3d.ui.S3DProperty;

/**
 * Test xlet: prints the screen's configurations, a best match, a refused and an accepted
 * change with its event, a two-plane setting, the 3D helpers and a stacking.
 */
public class ScreenXlet implements Xlet, ResourceClient {
    /**
     * Source of the first configuration event, set by the listener and awaited by startXlet; null
     * until one arrives.
     */
    private Object event;

    public void initXlet(XletContext ctx) {
    }

    public void startXlet() {
        HScreen screen = HScreen.getDefaultHScreen();
        HGraphicsDevice graphics = screen.getDefaultHGraphicsDevice();
        HBackgroundDevice background = screen.getDefaultHBackgroundDevice();
        System.out.println("GRAPHICS" + list(graphics.getConfigurations()));
        System.out.println("BACKGROUND" + list(background.getConfigurations()));
        HGraphicsConfigTemplate template = new HGraphicsConfigTemplate();
        template.setPreference(HScreenConfigTemplate.PIXEL_RESOLUTION, new Dimension(1280, 720), HScreenConfigTemplate.REQUIRED);
        // The template is changed after this call, so best keeps the 1280x720 answer; the second
        // call's result is printed as string concatenation renders it, null included.
        HScreenConfiguration best = graphics.getBestConfiguration(template);
        template.setPreference(HScreenConfigTemplate.PIXEL_RESOLUTION, new Dimension(1000, 700), HScreenConfigTemplate.REQUIRED);
        System.out.println("BEST" + list(new HScreenConfiguration[] {best}) + " " + graphics.getBestConfiguration(template));
        graphics.addScreenConfigurationListener(new HScreenConfigurationListener() {
            public void report(HScreenConfigurationEvent e) {
                synchronized (ScreenXlet.this) {
                    event = e.getSource();
                    ScreenXlet.this.notifyAll();
                }
            }
        });
        try {
            // Tried before reserveDevice and again after it; set turns a refusal into the
            // exception's class name instead of ending startXlet.
            System.out.println("UNRESERVED " + set(graphics, best));
            System.out.println("RESERVED " + graphics.reserveDevice(this) + " " + set(graphics, best));
            synchronized (this) {
                long end = System.currentTimeMillis() + 5000;
                // Waits up to five seconds in half-second steps for the listener, rechecking after
                // each wake-up.
                while (event == null && System.currentTimeMillis() < end) {
                    wait(500);
                }
            }
            // Compares the event's source with the device by identity and shows what the
            // background device is set to after the graphics change.
            System.out.println("EVENT " + (event == graphics) + " BACKGROUND NOW" + list(new HScreenConfiguration[] {background.getCurrentConfiguration()}));
            System.out.println("PLANES " + host.Planes.getState());
            System.out.println("TWO PLANES " + set(graphics, new GraphicsConfiguration(1, 3, S3DProperty.TWO_PLANES)));
        } catch (InterruptedException e) {
        }
        System.out.println("3D " + (DirectDrawS3D.getInstance() != null) + " " + (StereoscopicCodingType.MPEG4_MVC_VIDEO != null));
        HContainer container = new HContainer();
        // add returns the added component, so a, b and c go in in that order and are named
        // afterwards.
        Component a = container.add(new HContainer());
        Component b = container.add(new HContainer());
        Component c = container.add(new HContainer());
        a.setName("a");
        b.setName("b");
        c.setName("c");
        container.push(a);
        container.popInFrontOf(c, b);
        container.pop(a);
        container.pushBehind(c, b);
        container.addBefore(c, a);
        container.addAfter(a, b);
        // Traced with the moves HContainerTest checks, the order goes abc, bac, cba, cab, abc,
        // cab, cba, so this prints cba.
        System.out.println("STACK " + container.getComponent(0).getName() + container.getComponent(1).getName() + container.getComponent(2).getName());
    }

    private static String set(HGraphicsDevice device, HScreenConfiguration configuration) {
        try {
            // The cast makes a configuration of another class fail here, and any exception, that
            // one included, becomes its class name.
            return String.valueOf(device.setGraphicsConfiguration((GraphicsConfiguration)configuration));
        } catch (Exception e) {
            return e.getClass().getName();
        }
    }

    /**
     * " WxH" per configuration, with "+1" or "+2" for a one-plane or two-plane stereo one.
     */
    private static String list(HScreenConfiguration[] configurations) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < configurations.length; i++) {
            Dimension d = configurations[i].getPixelResolution();
            // Anything that is not a GraphicsConfiguration is read as a BackgroundConfiguration,
            // and a null S3D value adds no suffix.
            S3DProperty s3d = (configurations[i] instanceof GraphicsConfiguration) ? ((GraphicsConfiguration)configurations[i]).getS3D()
                : ((BackgroundConfiguration)configurations[i]).getS3D();
            s.append(" " + d.width + "x" + d.height + (s3d == null ? "" : s3d == S3DProperty.ONE_PLANE ? "+1" : "+2"));
        }
        return s.toString();
    }

    public void destroyXlet(boolean unconditional) {
    }
}
