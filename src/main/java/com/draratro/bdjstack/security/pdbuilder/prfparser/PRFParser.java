package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.gemstack.core.CoreAppId;
import nanoxml.XMLElement;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.security.PermissionCollection;
import java.util.Enumeration;

/**
 * Reads a signed application's permission request file, bd.&lt;org id, 8 hex&gt;.&lt;app id, 4
 * hex&gt;.perm at the root of its jar:
 * <pre>
 * &lt;permissionrequestfile orgid="0x00000001" appid="0x4001"&gt;
 *   &lt;file value="true"/&gt; &lt;network&gt;...&lt;/network&gt; &lt;bd-bindingunitarea value="true"/&gt;
 *   &lt;bd-bindingunitareacredential&gt;...&lt;/bd-bindingunitareacredential&gt; &lt;servicesel value="true"/&gt;
 * &lt;/permissionrequestfile&gt;
 * </pre>
 */
public class PRFParser {
    /**
     * The permissions the file's elements grant; elements without a parser are skipped. Throws
     * when the jar at url has no such file, the file is not well-formed XML, or its orgid/appid
     * (hex, with or without "0x") are not the application's.
     */
    public static PermissionCollection parse(URL url, CoreAppId id) throws Exception {
        URL prf = new URL("jar:" + url + "!/bd." + hex(id.getOID(), 8) + "." + hex(id.getAID(), 4) + ".perm");
        URLConnection connection = prf.openConnection();
        connection.setUseCaches(false);
        XMLElement root = new XMLElement();
        Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            root.parseFromReader(in);
        } finally {
            in.close();
        }
        if (parseHex(root.getStringAttribute("orgid")) != id.getOID()
            || parseHex(root.getStringAttribute("appid")) != id.getAID()) {
            throw new SecurityException("permission request file of another application: " + prf);
        }
        PRFElementParser[] parsers = { new file(id), new network(), new bdbindingunitarea(id),
                                       new bdbindingunitareacredential(prf.toString(), id), new servicesel() };
        PermissionSet ps = new PermissionSet();
        for (Enumeration e = root.enumerateChildren(); e.hasMoreElements();) {
            XMLElement child = (XMLElement)e.nextElement();
            for (int i = 0; i < parsers.length; i++) {
                if (parsers[i].elementName.equals(child.getName())) {
                    parsers[i].parse(child, ps);
                }
            }
        }
        return ps;
    }

    private static String hex(int value, int digits) {
        String s = "0000000" + Integer.toHexString(value);
        return s.substring(s.length() - digits);
    }

    /**
     * "0x4001" or "4001" gives 0x4001; eight digits above 7fffffff wrap to a negative int, as
     * CoreAppId holds them.
     */
    static int parseHex(String s) {
        s = s.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        return (int)Long.parseLong(s, 16);
    }
}
