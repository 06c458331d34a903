package com.draratro.gemstack.io.factories;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Path names as strings: no file system access.
 */
public class MhpPath
{
    /**
     * Drops "." and empty segments and resolves ".." against the segment before it. An absolute
     * path stays absolute ("/a/../b" gives "/b", ".." at its root is dropped); a relative path
     * stays relative and keeps a ".." it cannot resolve ("a/./b/" gives "a/b", "../x" stays).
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
        StringBuffer sb = new StringBuffer(absolute ? "/" : "");
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(segments.elementAt(i));
        }
        return sb.toString();
    }
}
