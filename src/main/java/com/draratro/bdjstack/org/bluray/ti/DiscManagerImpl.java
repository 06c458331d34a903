package com.draratro.bdjstack.org.bluray.ti;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.bluray.ti.Disc;
import org.bluray.ti.DiscManager;

/**
 * The disc under bluray.vfs.root. Its id comes from CERTIFICATE/id.bdmv: "BDID", version "0200",
 * 32 reserved bytes, the organization id (4 bytes) at offset 40 and the disc id (16 bytes) at
 * offset 44.
 */
public class DiscManagerImpl extends DiscManager {
    private static DiscManagerImpl instance;

    public static synchronized DiscManagerImpl getInstance() {
        if (instance == null) {
            instance = new DiscManagerImpl();
        }
        return instance;
    }

    public Disc getCurrentDisc() {
        return new Disc() {
            public String getId() {
                byte[] b = readIdFile();
                if (b == null) {
                    return null;
                }
                StringBuffer id = new StringBuffer();
                for (int i = 44; i < 60; i++) {
                    id.append(Character.forDigit((b[i] >> 4) & 0xf, 16))
                      .append(Character.forDigit(b[i] & 0xf, 16));
                }
                return id.toString();
            }
        };
    }

    /**
     * The bytes of the disc's CERTIFICATE/id.bdmv; null when it cannot be read.
     */
    public static byte[] readIdFile() {
        return (byte[])AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    return Files.readAllBytes(new File(System.getProperty("bluray.vfs.root", "")
                                                       + "CERTIFICATE/id.bdmv").toPath());
                } catch (Exception e) {
                    return null;
                }
            }
        });
    }
}
