package com.draratro.mhpstack.debug;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Debug output settings of the stack.
 */
public class DebugOutput {

    /**
     * Reads the debug settings file, "key=value" lines, into the system properties. A setting
     * that is already a system property keeps its value; a missing or unreadable file changes
     * nothing.
     */
    public static void initFromFile(String fileName) {
        Properties settings = new Properties();
        try {
            FileInputStream in = new FileInputStream(fileName);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return;
        }
        Enumeration e = settings.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (System.getProperty(key) == null) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
    }
}
