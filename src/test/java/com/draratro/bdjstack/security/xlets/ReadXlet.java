package com.draratro.bdjstack.security.xlets;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

/**
 * Test xlet that reads each file named in its jar's read.txt (one path a line) and prints
 * "READ <path> ALLOWED" or "READ <path> REFUSED".
 */
public class ReadXlet implements Xlet {
    public void initXlet(XletContext ctx) {
    }

    public void startXlet() {
        try {
            BufferedReader paths = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/read.txt")));
            for (String path = paths.readLine(); path != null; path = paths.readLine()) {
                try {
                    new FileInputStream(path).close();
                    System.out.println("READ " + path + " ALLOWED");
                } catch (SecurityException e) {
                    System.out.println("READ " + path + " REFUSED");
                }
            }
        } catch (Exception e) {
            System.out.println("READ FAILED " + e);
        }
    }

    public void destroyXlet(boolean unconditional) {
    }
}
