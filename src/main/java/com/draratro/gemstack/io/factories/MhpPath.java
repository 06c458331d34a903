package com.draratro.gemstack.io.factories;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Path names as strings: no file system access.
 */
public class MhpPath
{
    /**
     * Drops "." and empty segments and resolves ".." against the segment before it, then gives
     * each segment a leading '/', so the result joins a root path without a trailing '/': "a/./b/"
     * and "/a/b" give "/a/b", "", "." and "/" give "" (the root path itself). An absolute
     * path drops ".." at its root ("/a/../../b" gives "/b"); a relative path keeps a ".." it cannot
     * resolve ("../x" gives "/../x").
     */
    public static String getCanonicalPath(String path)
    {
        boolean absolute = path.startsWith("/");
        Vector segments = new Vector();
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String seg = st.nextToken();
            if (seg.equals(".")) {
                continue;
            }
            if (seg.equals("..")) {
                if (!segments.isEmpty() && !segments.lastElement().equals("..")) {
                    segments.removeElementAt(segments.size() - 1);
                    continue;
                }
                if (absolute) {
                    continue;
                }
            }
            segments.addElement(seg);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < segments.size(); i++) {
            sb.append('/').append(segments.elementAt(i));
        }
        return sb.toString();
    }
}
