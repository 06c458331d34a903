/*
 * Does file operations the way the player's VM does: each operation asks FactoryRegistry for the
 * factory of the path with app key 0 and then calls that factory, through the vm, file, write and
 * read helpers. startXlet runs persistent storage, binding unit storage, jar reads and jar writes
 * in that order. Each of these is guarded by its own try, so one failure still lets the rest
 * print. Within the storage steps the order matters: a.txt is written, read, renamed and deleted,
 * and shared.txt is written before the credential read.
 */
package com.draratro.gemstack.io.factories.xlets;

import com.draratro.bdjstack.security.pdbuilder.prfparser.PermissionsTest;
import com.draratro.gemstack.io.factories.ComponentDescriptorFactory;
import com.draratro.gemstack.io.factories.FactoryRegistry;
import com.draratro.gemstack.io.factories.jar.JarRootFile;
import com.oracle.orbis.io.BDJFileProxy;
import com.oracle.orbis.io.BDJRandomAccessFileProxy;
import com.oracle.orbis.util.zip.BDJZipFileProxy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.bluray.ti.DiscManager;

/**
 * Test xlet doing file operations as the player's VM does them: one look-up of the factory that
 * handles the path, then the factory's method. It prints one line per result. The credential's
 * file name (a constant, so not a class of the jar) is the one PermissionsTest grants.
 */
public class FileXlet implements Xlet {
    public void initXlet(XletContext ctx) {
    }

    public void startXlet() {
        // The root comes as the player gives it, /OS prefix included, so the paths fall under the
        // root the persistent storage factory handles.
        String root = System.getProperty("dvb.persistent.root");
        String dir = root + "/1/4001";
        try {
            write(dir + "/a.txt", "hello");
            System.out.println("PS READ " + read(dir + "/a.txt"));
            System.out.println("PS LIST " + sorted(file(dir).list()));
            // Prints the rename result, then whether a.txt and b.txt exist; each call takes a
            // fresh descriptor for its path.
            System.out.println("PS RENAME " + file(dir + "/a.txt").renameTo(dir + "/b.txt") + " "
                               + file(dir + "/a.txt").exists() + " " + file(dir + "/b.txt").exists());
            System.out.println("PS DELETE " + file(dir + "/b.txt").delete() + " " + file(dir + "/b.txt").exists());
            // A same-named file in the app's own folder; the test expects the next read, of
            // root/SHARED, to return the grantor's content and not this one.
            write(dir + "/shared.txt", "mine");
            System.out.println("PS CREDENTIAL " + read(root + "/" + PermissionsTest.SHARED));
        } catch (Exception e) {
            System.out.println("PS FAILED " + e);
        }
        try {
            // The disc id comes from the current disc, so the path is org 1's folder for this
            // disc.
            String bu = System.getProperty("bluray.bindingunit.root") + "/1/"
                + DiscManager.getDiscManager().getCurrentDisc().getId() + "/bu.txt";
            write(bu, "bound");
            System.out.println("BU READ " + read(bu));
        } catch (Exception e) {
            System.out.println("BU FAILED " + e);
        }
        try {
            System.out.println("JAR STREAM " + read("/dsm/app_base/files/data.txt"));
            // A relative path reaches the jar too; after seek(2), read returns the entry's third
            // byte.
            BDJRandomAccessFileProxy raf = vm("files/data.txt").getRandomAccessDescriptor(0, "files/data.txt", "r");
            raf.seek(2);
            System.out.println("JAR RAF " + raf.length() + " " + (char)raf.read());
            raf.close();
            // Opened here with 1 as the third argument; the same call with 5 is in the refused
            // group.
            BDJZipFileProxy zip = vm("inner.zip").getZipFileDescriptor(0, "inner.zip", 1);
            List names = new ArrayList();
            for (Enumeration e = zip.entries(); e.hasMoreElements();) {
                names.add(((ZipEntry)e.nextElement()).getName());
            }
            System.out.println("JAR ZIP " + names + " "
                               + new BufferedReader(new InputStreamReader(zip.getInputStream(zip.getEntry("in.txt")))).readLine());
            zip.close();
            System.out.println("JAR LIST " + sorted(file("/dsm/app_base/files").list()) + " "
                               + file("files/data.txt").isFile());
            System.out.println("JAR ROOT " + (file("/dsm/app_base/") instanceof JarRootFile) + " "
                               + sorted(file("/dsm/app_base/").list()) + " " + sorted(file(".").list()));
        } catch (Exception e) {
            System.out.println("JAR FAILED " + e);
        }
        // Each refused call has its own try, so one refusal does not skip the calls after it, and
        // names are kept in call order.
        List refusals = new ArrayList();
        try {
            vm("files/data.txt").getOutputStreamDescriptor(0, "files/data.txt", true);
        } catch (Exception e) {
            refusals.add(e.getClass().getSimpleName());
        }
        try {
            vm("files/data.txt").getRandomAccessDescriptor(0, "files/data.txt", "rw");
        } catch (Exception e) {
            refusals.add(e.getClass().getSimpleName());
        }
        try {
            vm("inner.zip").getZipFileDescriptor(0, "inner.zip", 5);
        } catch (Exception e) {
            refusals.add(e.getClass().getSimpleName());
        }
        try {
            file("/dsm/app_base/files/data.txt").delete();
        } catch (Exception e) {
            refusals.add(e.getClass().getSimpleName());
        }
        try {
            file("files").renameTo("other");
        } catch (Exception e) {
            refusals.add(e.getClass().getSimpleName());
        }
        System.out.println("JAR WRITE " + refusals);
    }

    public void destroyXlet(boolean unconditional) {
    }

    /**
     * The VM's part: the factory that handles the path for this application.
     */
    static ComponentDescriptorFactory vm(String path) {
        return FactoryRegistry.getFactory(0, path);
    }

    static BDJFileProxy file(String path) {
        return vm(path).getFileDescriptor(0, path);
    }

    static void write(String path, String text) throws Exception {
        OutputStream out = vm(path).getOutputStreamDescriptor(0, path, false);
        out.write(text.getBytes());
        out.close();
    }

    static String read(String path) throws Exception {
        InputStream in = vm(path).getInputStreamDescriptor(0, path);
        // Only the first line is returned; every file read here holds one line.
        String text = new BufferedReader(new InputStreamReader(in)).readLine();
        in.close();
        return text;
    }

    static List sorted(String[] names) {
        // Sorted so the printed listing does not depend on the order list() returns.
        List list = new ArrayList(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    /**
     * An application of another organization, reading the file the first one made (its path is
     * the resource target.txt of its jar).
     */
    public static class OtherOrg implements Xlet {
        public void initXlet(XletContext ctx) {
        }

        public void startXlet() {
            try {
                String path = new BufferedReader(new InputStreamReader(
                    getClass().getResourceAsStream("/target.txt"))).readLine();
                // A refused read prints the exception's message, which the test expects to be
                // "can't read" followed by the path.
                System.out.println("OTHER ORG READ " + read(path));
            } catch (Exception e) {
                System.out.println("OTHER ORG REFUSED " + e.getMessage());
            }
        }

        public void destroyXlet(boolean unconditional) {
        }
    }
}
