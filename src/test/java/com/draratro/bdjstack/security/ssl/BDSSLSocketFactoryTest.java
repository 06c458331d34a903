/*
 * Tests how BD-J TLS sockets decide trust. The trust manager rejects an empty chain. A player run
 * of one signed jar as three apps shows that an app connects only when its dvb.tls file holds the
 * server's certificate. The test makes a fresh RSA key with keytool, serves it from a loopback
 * TLSv1 server built by listen, and writes each app's certificate file both on the disc and in the
 * jar. It then matches the lines TLSXlet prints.
 */
package com.draratro.bdjstack.security.ssl;

import static org.junit.Assert.assertTrue;

import com.draratro.bdjstack.security.ssl.xlets.TLSXlet;
import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TLS sockets of xlets on the player stand-in, against a TLSv1 server on a loopback port: app
 * 4001 is given the server's certificate (with the 5-byte header) as its dvb.tls file, app 4002
 * another certificate (without it), app 4003 none (the default trust store decides).
 */
public class BDSSLSocketFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(expected = IllegalArgumentException.class)
    public void emptyChainIsRefused() throws Exception {
        new BDX509TrustManager(KeyStore.getInstance("JKS"), true).checkServerTrusted(new X509Certificate[0], "RSA");
    }

    @Test
    public void serverIsTrustedOnlyWithItsCertificate() throws Exception {
        File keys = tmp.newFolder();
        File serverKeys = new File(keys, "server.jks");
        // keytool from the running JDK writes a 2048-bit RSA key for CN=localhost, valid 3650
        // days, under alias server; a non-zero exit fails the test before any socket opens.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "3650",
            "-keystore", serverKeys.getPath(), "-storepass", "password", "-keypass", "password").inheritIO().start();
        assertTrue(keytool.waitFor() == 0);
        KeyStore store = KeyStore.getInstance(serverKeys, "password".toCharArray());
        final SSLServerSocket server = listen(store);
        // finally closes the server, which also ends listen's accept loop.
        try {
            Disc disc = new Disc(tmp.newFolder()).id(1, new byte[16]);
            File discKeys = disc.signingKeys(keys, "1");
            byte[] trusted = store.getCertificate("server").getEncoded();
            // A new array is zero-filled, so the server's DER certificate lands after five zero
            // bytes; a 900-byte certificate gives a 905-byte file.
            byte[] header = new byte[5 + trusted.length];
            System.arraycopy(trusted, 0, header, 5, trusted.length);
            // The disc's root certificate, with no header: a certificate that is not the server's.
            byte[] other = KeyStore.getInstance(discKeys, "password".toCharArray()).getCertificate("root").getEncoded();
            // All three apps get the same connect grant, so only their certificate files tell them
            // apart.
            String network = "<network><host action=\"connect\">127.0.0.1:" + server.getLocalPort() + "</host></network>";
            // Name/content pairs for apps 4001 and 4002; app 4003 gets no file. They are written
            // to the disc root here and added to the jar below.
            Object[] files = { "dvb.tls.1.4001.0", header, "dvb.tls.1.4002.0", other };
            for (int i = 0; i < files.length; i += 2) {
                Files.write(new File(disc.root, (String)files[i]).toPath(), (byte[])files[i + 1]);
            }
            // One signed jar holds the xlet, the server port, one request file per app and the
            // certificate files.
            File jar = disc.jar("00001", null, TLSXlet.class, "port.txt", String.valueOf(server.getLocalPort()).getBytes(),
                                "bd.00000001.4001.perm", prf("4001", network), "bd.00000001.4002.perm", prf("4002", network), "bd.00000001.4003.perm", prf("4003", network),
                                files[0], files[1], files[2], files[3]);
            Disc.sign(jar, discKeys, "app");
            String xlet = "00001:" + TLSXlet.class.getName() + ":1:";
            // Each --xlet launches the same class from jar 00001 under a different app id.
            Player p = Player.run(disc.root, Collections.<String>emptyList(), "--xlet", xlet + "4001", "--xlet", xlet + "4002",
                                  "--xlet", xlet + "4003");
            // Each app's result line must come right before a LAUNCHED line.
            assertTrue(p.toString(), p.out.contains("TLS 4001 TRUSTED\nLAUNCHED"));
            assertTrue(p.toString(), p.out.contains("TLS 4002 REFUSED\nLAUNCHED"));
            assertTrue(p.toString(), p.out.contains("TLS 4003 REFUSED\nLAUNCHED"));
        } finally {
            server.close();
        }
    }

    private static byte[] prf(String aid, String body) throws IOException {
        // The same root element as PermissionsTest.prf, with the app id given as hex digits after
        // 0x.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<permissionrequestfile orgid=\"0x00000001\" appid=\"0x"
                + aid + "\">" + body + "</permissionrequestfile>").getBytes("UTF-8");
    }

    /**
     * A TLSv1 server on a loopback port with the store's key: each connection it accepts gets a
     * byte once its handshake succeeds.
     */
    private static SSLServerSocket listen(KeyStore store) throws Exception {
        // The key comes from the store with the password used for both store and key; null trust
        // managers and a null random source leave the defaults.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "password".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 with backlog 5 on loopback. Only TLSv1 is enabled, so clients must speak that
        // protocol.
        final SSLServerSocket server = (SSLServerSocket)context.getServerSocketFactory()
            .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] { "TLSv1" });
        new Thread() {
            public void run() {
                // Once the socket is closed, accept throws, the exception is dropped, and this
                // check ends the thread.
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        // A failed handshake, as when a client rejects the certificate, is dropped
                        // so the loop keeps serving; the byte is sent only after a completed
                        // handshake.
                        try {
                            ((SSLSocket)s).startHandshake();
                            s.getOutputStream().write(1);
                        } catch (IOException e) {
                        }
                        // Closed in both cases before the next accept.
                        s.close();
                    } catch (IOException e) {
                    }
                }
            }
        }.start();
        return server;
    }
}
