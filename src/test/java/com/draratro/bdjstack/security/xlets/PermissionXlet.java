/*
 * Runs eight access attempts in a fixed order and prints one line for each. The line depends on
 * how the attempt ends: a normal return prints ALLOWED, a SecurityException prints REFUSED, and
 * any other exception prints FAILED with the exception. The paths and port numbers all come from
 * the jar's permission.properties, which is loaded once at start. If loading fails, the properties
 * stay empty and the steps run with null values.
 */
package com.draratro.bdjstack.security.xlets;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

/**
 * Test xlet that tries what a permission request file may grant, with the paths and ports of the
 * jar's permission.properties, and prints "<step> ALLOWED" or "<step> REFUSED" for each.
 */
public class PermissionXlet implements Xlet {
    /**
     * Label i names what case i of step does, so the two must change together; index 7 falls to
     * the default case, the credential write.
     */
    private static final String[] STEPS = { "PS WRITE", "PS READ", "CONNECT GRANTED", "CONNECT OTHER",
                                            "BU WRITE", "BU OTHER ORG", "CREDENTIAL READ", "CREDENTIAL WRITE" };
    private Properties conf = new Properties();

    public void initXlet(XletContext ctx) {
    }

    public void startXlet() {
        try {
            conf.load(getClass().getResourceAsStream("/permission.properties"));
        } catch (Exception e) {
            System.out.println("NO CONF " + e);
        }
        for (int i = 0; i < STEPS.length; i++) {
            try {
                // Each step has its own try, so a refusal or failure of one step does not stop the
                // steps after it.
                step(i);
                System.out.println(STEPS[i] + " ALLOWED");
            } catch (SecurityException e) {
                System.out.println(STEPS[i] + " REFUSED");
            } catch (Exception e) {
                System.out.println(STEPS[i] + " FAILED " + e);
            }
        }
    }

    private void step(int i) throws Exception {
        switch (i) {
        case 0: write(conf.getProperty("ps") + "/own.txt"); break;
        // Reads back own.txt, which only exists if step 0 was allowed to write it.
        case 1: new FileInputStream(conf.getProperty("ps") + "/own.txt").close(); break;
        case 2: connect("granted"); break;
        case 3: connect("other"); break;
        case 4: write(conf.getProperty("bu") + "/bu.txt"); break;
        // Unlike ps and bu, which are folders that get a file name appended, buOther is used as
        // the whole file path.
        case 5: write(conf.getProperty("buOther")); break;
        case 6: new FileInputStream(conf.getProperty("credential")).close(); break;
        default: write(conf.getProperty("credential"));
        }
    }

    private static void write(String path) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        out.write(1);
        out.close();
    }

    /**
     * The argument is a property key ("granted" or "other") whose value is the port number. The
     * socket is closed at once because only the connect permission is under test.
     */
    private void connect(String port) throws Exception {
        new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(conf.getProperty(port))).close();
    }

    public void destroyXlet(boolean unconditional) {
    }
}
