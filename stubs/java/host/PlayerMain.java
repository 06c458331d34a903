/*
 * Stand-in for the player's main program (the host that starts the BD-J stack): it loads the
 * player's native core, sets the player's settings (disc root, PSR 31 profile, PSR 24 3D
 * capability), starts the stack, launches the xlets named on its command line and destroys them
 * at the end.
 *
 * java -Xbootclasspath/a:<target/classes:jars> -Djava.security.properties=stubs/bdj.security
 *   -Dbdj.native=target/libbdjcore.so [-Dkey=value ...] host.PlayerMain --disc <dir>
 *   [--profile 1|2|5] [--psr24 <hex>] [--xlet <jarId>:<initial class>:<org id hex>:<app id hex>]...
 *   [--wait <ms>] [--appcache <jarId>]... [--fileaccess <dir>;<dir>...]
 * --appcache names a disc jar of the BD-J object's application cache, which applications may read.
 * --fileaccess names the disc directories of the BD-J object's file access info (each relative to
 * the disc root or starting with '/'), which applications may read.
 */
package host;

import com.draratro.bdjstack.core.XletLauncher;
import com.draratro.bdjstack.init.Init;
import com.draratro.bdjstack.security.pdbuilder.PDBuilderImpl;
import com.draratro.gemstack.core.CoreAppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class PlayerMain {

    private static final int PSR_3D_CAPABILITY = 24;
    private static final int PSR_PROFILE = 31;

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        String disc = null;
        int psr31 = 0x00030000;
        int psr24 = 0;
        long wait = 0;
        ArrayList xlets = new ArrayList();
        ArrayList appCache = new ArrayList();
        String fileAccess = null;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (args[i].equals("--disc")) {
                disc = value;
            } else if (args[i].equals("--profile")) {
                psr31 = value.equals("1") ? 0x00010000 : value.equals("2") ? 0x00030000
                    : value.equals("5") ? 0x00130000 : -1;
                if (psr31 == -1) {
                    throw new IllegalArgumentException("profile " + value);
                }
            } else if (args[i].equals("--psr24")) {
                psr24 = Integer.parseInt(value, 16);
            } else if (args[i].equals("--xlet")) {
                xlets.add(value.split(":"));
            } else if (args[i].equals("--appcache")) {
                appCache.add(value);
            } else if (args[i].equals("--fileaccess")) {
                fileAccess = value;
            } else if (args[i].equals("--wait")) {
                wait = Long.parseLong(value);
            } else {
                throw new IllegalArgumentException("unknown argument " + args[i]);
            }
            i++;
        }
        if (disc == null) {
            throw new IllegalArgumentException("--disc <dir> is required");
        }
        // setFileAccessInfoPaths empties the application cache list, so it comes first
        if (fileAccess != null) {
            PDBuilderImpl.setFileAccessInfoPaths(fileAccess);
        }
        for (Iterator it = appCache.iterator(); it.hasNext();) {
            PDBuilderImpl.addAppCacheInfoEntry(1, (String) it.next());
        }

        System.load(new File(System.getProperty("bdj.native", "target/libbdjcore.so")).getAbsolutePath());
        setPSR(PSR_PROFILE, psr31);
        setPSR(PSR_3D_CAPABILITY, psr24);
        System.setProperty("bluray.vfs.root", new File(disc).getAbsolutePath());

        Init.start();
        printSettings();

        ArrayList launched = new ArrayList();
        for (Iterator it = xlets.iterator(); it.hasNext();) {
            String[] xlet = (String[]) it.next();
            try {
                CoreAppContext ctx = XletLauncher.launch(xlet[0], xlet[1], (int) Long.parseLong(xlet[2], 16),
                                                            Integer.parseInt(xlet[3], 16));
                launched.add(new Object[] {ctx, xlet[1]});
                System.out.println("LAUNCHED " + xlet[1]);
            } catch (Throwable t) {
                System.out.println("LAUNCH FAILED " + xlet[1] + ": " + t);
            }
        }
        Thread.sleep(wait);
        for (int i = launched.size() - 1; i >= 0; i--) {
            Object[] app = (Object[]) launched.get(i);
            XletLauncher.destroy((CoreAppContext) app[0]);
            System.out.println("DESTROYED " + app[1]);
        }
    }

    /**
     * Prints the settings the start leaves for applications: the bluray.*, mhp.* and aacs.*
     * properties and java.io.tmpdir, one "SETTING key=value" line each.
     */
    private static void printSettings() {
        TreeMap settings = new TreeMap();
        for (Iterator it = System.getProperties().keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (key.startsWith("bluray.") || key.startsWith("mhp.") || key.startsWith("aacs.")
                || key.equals("java.io.tmpdir")) {
                settings.put(key, System.getProperty(key));
            }
        }
        for (Iterator it = settings.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            System.out.println("SETTING " + key + "=" + settings.get(key));
        }
    }

    private native static void setPSR(int num, int value);
}
