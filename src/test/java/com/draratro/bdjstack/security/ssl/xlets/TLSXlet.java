package com.draratro.bdjstack.security.ssl.xlets;

import com.draratro.bdjstack.security.ssl.BDSSLSocketFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import javax.net.ssl.SSLHandshakeException;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

/**
 * Test xlet: opens a BDSSLSocketFactory socket to the loopback port of its jar's port.txt and
 * prints "TLS <app id> TRUSTED" when the server is trusted, "TLS <app id> REFUSED" when not.
 */
public class TLSXlet implements Xlet {
    private Object aid;

    public void initXlet(XletContext ctx) {
        aid = ctx.getXletProperty("dvb.app.id");
    }

    public void startXlet() {
        try {
            int port = Integer.parseInt(new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/port.txt"))).readLine());
            Socket s = new BDSSLSocketFactory().createSocket("127.0.0.1", port);
            s.getInputStream().read();
            s.close();
            System.out.println("TLS " + aid + " TRUSTED");
        } catch (SSLHandshakeException e) {
            System.out.println("TLS " + aid + " REFUSED");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("TLS " + aid + " FAILED " + e);
        }
    }

    public void destroyXlet(boolean unconditional) {
    }
}
