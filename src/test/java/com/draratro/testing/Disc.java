package com.draratro.testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * A disc directory made by hand for a test: BDMV/JAR/<id>.jar files built from test classes,
 * CERTIFICATE/id.bdmv, and a disc root certificate with an application key signed by it.
 */
public class Disc {
    public final File root;

    public Disc(File root) {
        this.root = root;
        new File(root, "BDMV/JAR").mkdirs();
        new File(root, "CERTIFICATE").mkdirs();
    }

    /**
     * Writes CERTIFICATE/id.bdmv: "BDID", version "0200", 32 reserved bytes, the organization id
     * at offset 40 and the 16-byte disc id at offset 44.
     */
    public Disc id(int orgId, byte[] discId) throws IOException {
        byte[] b = new byte[60];
        System.arraycopy("BDID0200".getBytes("US-ASCII"), 0, b, 0, 8);
        for (int i = 0; i < 4; i++) {
            b[40 + i] = (byte)(orgId >>> (24 - 8 * i));
        }
        System.arraycopy(discId, 0, b, 44, 16);
        Files.write(new File(root, "CERTIFICATE/id.bdmv").toPath(), b);
        return this;
    }

    /**
     * Writes BDMV/JAR/<id>.jar. Entries are classes (with their nested classes) or a name
     * followed by its bytes. A null manifest gives a plain one.
     */
    public File jar(String id, Manifest mf, Object... entries) throws IOException {
        File f = new File(root, "BDMV/JAR/" + id + ".jar");
        writeJar(f, mf, entries);
        return f;
    }

    public static void writeJar(File f, Manifest mf, Object... entries) throws IOException {
        if (mf == null) {
            mf = new Manifest();
        }
        mf.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof Class) {
                Class c = (Class)entries[i];
                File dir = new File(c.getProtectionDomain().getCodeSource().getLocation().getPath(),
                                    c.getName().replace('.', '/')).getParentFile();
                String prefix = c.getSimpleName();
                String pkg = c.getName().substring(0, c.getName().length() - prefix.length()).replace('.', '/');
                for (String n : dir.list()) {
                    if (n.equals(prefix + ".class") || n.startsWith(prefix + "$")) {
                        put(out, pkg + n, Files.readAllBytes(new File(dir, n).toPath()));
                    }
                }
            } else {
                put(out, (String)entries[i], (byte[])entries[++i]);
            }
        }
        out.close();
    }

    private static void put(JarOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(data);
        out.closeEntry();
    }

    public static Manifest manifest(String... keyValues) {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (int i = 0; i < keyValues.length; i += 2) {
            mf.getMainAttributes().putValue(keyValues[i], keyValues[i + 1]);
        }
        return mf;
    }

    /**
     * Makes keystore ks.jks in dir with a root key "root" and an application key "app" whose
     * certificate, with subject O=<anything>.<orgIdHex>, is signed by the root; the root's
     * certificate becomes this disc's CERTIFICATE/app.discroot.crt.
     */
    public File signingKeys(File dir, String orgIdHex) throws Exception {
        File ks = new File(dir, "ks.jks");
        tool(null, "keytool", common(ks), "-genkeypair", "-alias", "root", "-keyalg", "RSA", "-keysize", "2048",
             "-dname", "CN=Disc Root, O=Test Studio", "-ext", "bc:c", "-validity", "3650");
        key(ks, "app", orgIdHex);
        Files.write(new File(root, "CERTIFICATE/app.discroot.crt").toPath(),
                    tool(null, "keytool", common(ks), "-exportcert", "-alias", "root", "-rfc"));
        return ks;
    }

    /**
     * Adds to keystore ks a key under alias whose certificate, with subject O=<anything>.<orgIdHex>,
     * is signed by the keystore's root.
     */
    public static void key(File ks, String alias, String orgIdHex) throws Exception {
        String[] common = common(ks);
        tool(null, "keytool", common, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
             "-dname", "CN=App, O=Test Studio." + orgIdHex, "-validity", "3650");
        byte[] req = tool(null, "keytool", common, "-certreq", "-alias", alias);
        byte[] cert = tool(req, "keytool", common, "-gencert", "-alias", "root", "-validity", "3650");
        byte[] rootCert = tool(null, "keytool", common, "-exportcert", "-alias", "root", "-rfc");
        File chain = new File(ks.getParentFile(), alias + ".pem");
        Files.write(chain.toPath(), concat(cert, rootCert));
        tool(null, "keytool", common, "-importcert", "-noprompt", "-alias", alias, "-file", chain.getPath());
    }

    private static String[] common(File ks) {
        return new String[] {"-keystore", ks.getPath(), "-storepass", "password", "-keypass", "password"};
    }

    /**
     * Signs the jar in place with the keystore's key, SHA-1 digests and SHA1withRSA.
     */
    public static void sign(File jar, File ks, String alias) throws Exception {
        tool(null, "jarsigner", new String[] {"-keystore", ks.getPath(), "-storepass", "password",
             "-keypass", "password", "-digestalg", "SHA-1", "-sigalg", "SHA1withRSA"}, jar.getPath(), alias);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte[] tool(byte[] input, String name, String[] common, String... args) throws Exception {
        String[] cmd = new String[1 + args.length + common.length];
        cmd[0] = System.getProperty("java.home") + "/bin/" + name;
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(common, 0, cmd, 1 + args.length, common.length);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (input != null) {
            p.getOutputStream().write(input);
        }
        p.getOutputStream().close();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException(name + " failed: " + String.join(" ", args));
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
