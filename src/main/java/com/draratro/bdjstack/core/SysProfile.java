/*
 * Caches player capabilities in static fields so other code can query them without reading
 * registers again. The values come from player status registers and system properties. init must
 * run first: until then profileCode stays -1, so getProfile returns -1, getVersion returns 0.0.0
 * and network queries return false. PSR 31 supplies the profile code and the profile-5 bit. PSR 24
 * is read only when getProfile reports 5, so it depends on that earlier decode.
 */
package com.draratro.bdjstack.core;

import org.bluray.system.RegisterAccess;

public class SysProfile  {

    /**
     * A value of -1 means PSR 31 has not been read yet. init decodes it only while it is -1, so
     * later init calls keep the first decode.
     */
    private static int profileCode   = -1;
    private static boolean  bluray_event_extension = false;
    private static boolean network_permission = true;
    private static boolean network_connected = true;
    private static boolean hasDefaultPlayList = false;

    // 3D capability
    private static int profile5 = 0;
    private static int stereoCapability = 0;
    private static boolean fullScreenSD = false;

    private static String discname = null;

    private static boolean isBDROM = true;
    private static boolean isCDC10 = false;
    // BD-Java storage level
    public static int storageLevel = 1;

    public static int FULL_3D = 0x20;
    public static int LIMITED_3D = 0x80;

    private SysProfile() {
    }

    public static synchronized void init() {
        try {
            // If the runtime cannot find this class, it is treated as CDC 1.0.
            Class.forName("java.lang.AssertionError");
            isCDC10 = false;
        } catch (ClassNotFoundException e1) {
            isCDC10 = true;
        }


        if(profileCode == -1) {
            // For example, PSR 31 = 0x00130000 gives profileCode (0x13 & 0xF) = 3 and profile5
            // (bit 20) = 1, so getProfile returns 5.
            int psr = RegisterAccess.getInstance().getPSR(31);
            // Profile Code is bit 16,17,18,19
            profileCode = (psr >> 16) & 0x000F;
            //Profile 5
            profile5 = (psr >> 20) & 0x0001;
        }

        bluray_event_extension = "YES".equals(System.getProperty("bluray.event.extension"));
        // The permission and connection flags default to allowed and connected when their
        // properties are absent.
        network_permission = "true".equals(
            System.getProperty("sony.network.permission", "true"));

        network_connected = 
            "YES".equals(System.getProperty("bluray.network.connected", "YES"));

        hasDefaultPlayList =
            "true".equals(System.getProperty("sony.hasDefaultPlayList", "false"));

        // get stereoscopic capability (PSR 24)
        stereoCapability = (getProfile() != 5)?0:
            RegisterAccess.getInstance().getPSR(24);

        fullScreenSD = "YES".equals(System.getProperty("bluray.video.fullscreenSD"));
        discname = System.getProperty("sony.discname");

        // Although the field starts as true, it becomes false unless the property is exactly
        // "true".
        isBDROM = "true".equals(System.getProperty("sony.disctype.bdrom"));
    }

    public static boolean supportsTrickPlay() {
        return !"JTD800".equals(discname);
    }

    public static boolean usesJSSEforCDC10() {
        // Returns true only on CDC 1.0, and only when the disc name matches the trick-play marker
        // or the disc is not BD-ROM.
        return (("JTD800".equals(discname) || !isBDROM) && isCDC10);
    }

    public static int getProfile() {
        // Codes 0 and 1 map to profile 1. Code 3 maps to profile 2 or 5 depending on the profile5
        // bit. Code 2 and codes 4 to 15 map to -1.
        if(profileCode == 0 || profileCode == 1) {
            return 1;
        } else if((profileCode == 3) && (profile5 == 0)) {
            //Profile 2.0
            return 2;
        } else if((profileCode == 3) && (profile5 == 1)) {
            //Profile 5.0
            return 5;
        } else {
            //undef
            return -1;
        }
    }

    public static int[] getVersion() {
        // Codes 0 and 3 report version 1.0.0, code 1 reports 1.1.0, and any other code reports
        // 0.0.0.
        if(profileCode == 0 || profileCode == 3) {
            return new int [] {1, 0, 0};
        } else if(profileCode == 1) {
            return new int [] {1, 1, 0};
        } else {
            return new int [] {0, 0, 0};
        }
    }

    public static boolean supportsSecondaryStream() {
        if(profileCode == 1 || profileCode == 3) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean supportsVFS() {
        if(profileCode == 1 || profileCode == 3) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean supportsNetworkAccess() {
        if(profileCode == 3) {
            // For profile codes other than 3, this returns false whatever the property says.
            return network_permission;
        } else {
            return false;
        }
    }

    public static boolean isNetConnected() {
        if(profileCode == 3) {
            return network_connected;
        } else {
            return false;
        }
    }

    public static boolean supportsNewBgImg() {
        return true;
    }

    public static boolean supportsEventExtension() {
        return bluray_event_extension;
    }

    public static boolean supportsNewPermission() {
        return true;
    }

    public static boolean supportsAACSOnline() {
        if((profileCode == 3)) {
            return true;
        } else {
            return false;
        }
    }

    // Method that checks Stereo BD-J
    public static boolean supportsStereoBDJ(int mask) {
        if((profileCode == 3) && (profile5 == 1)) {
            // The mask is a bit set such as FULL_3D (0x20) or LIMITED_3D (0x80). The method
            // returns true if any of those bits is set in the PSR 24 value read during init.
            if((stereoCapability & mask) != 0) {
                return true;
            }
        }

        return false;
    }

    // Method that checks full-screen SD
    public static boolean supportsFullScreenSD() {
        return fullScreenSD;
    }

    // Method that checks default playlist
    public static boolean hasDefaultPlayList() {
        return hasDefaultPlayList;
    }

    public static boolean isCDC10(){
        return isCDC10;
    }
}
