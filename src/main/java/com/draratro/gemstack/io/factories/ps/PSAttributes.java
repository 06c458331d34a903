package com.draratro.gemstack.io.factories.ps;

import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.gemstack.core.CoreAppId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The DVB persistent storage attributes of a file: its owner application and the read and write
 * rights of the owner, of the owner's organization and of all others. They are kept in one file,
 * .psattributes under the host persistent root, as "host path = oid aid rights" (ids in hex,
 * rights as three octal digits owner, organization, others, each 4 read + 2 write), so they
 * outlive the run.
 */
public class PSAttributes
{
    private int oid;
    private int aid;
    private int rights;

    private PSAttributes(int oid, int aid, int rights)
    {
        this.oid = oid;
        this.aid = aid;
        this.rights = rights;
    }

    /**
     * The attributes of a stack path (with its mount prefix), or null when it has none.
     */
    public static synchronized PSAttributes getAttributes(String path)
    {
        String value = load().getProperty(path.substring(3));
        if (value == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(value);
        return new PSAttributes((int)Long.parseLong(st.nextToken(), 16),
                                (int)Long.parseLong(st.nextToken(), 16),
                                Integer.parseInt(st.nextToken(), 8));
    }

    /**
     * Gives the path the default attributes: the application owns it with read and write, its
     * organization and others have no access.
     */
    public static synchronized void createDefaultAttributes(String path, CoreAppId id)
    {
        final Properties table = load();
        table.setProperty(path.substring(3), Integer.toHexString(id.getOID()) + " "
                          + Integer.toHexString(id.getAID()) + " 600");
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    FileOutputStream out = new FileOutputStream(getTableFile());
                    try {
                        table.store(out, null);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * True when every right of mode (4 read, 2 write, 6 both) is given to the application: the
     * owner's rights if it is the owner, else the organization's if it shares the owner's
     * organization, else the others' rights.
     */
    public boolean canAccess(CoreAppId id, int mode)
    {
        int shift = 0;
        if (id.getOID() == oid) {
            shift = (id.getAID() == aid) ? 6 : 3;
        }
        return (((rights >> shift) & mode) == mode);
    }

    private static File getTableFile()
    {
        return new File(RootCertManager.getOriginalPersistentRoot(), ".psattributes");
    }

    private static Properties load()
    {
        return (Properties)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Properties table = new Properties();
                try {
                    FileInputStream in = new FileInputStream(getTableFile());
                    try {
                        table.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // no attributes yet
                }
                return table;
            }
        });
    }
}
