package com.draratro.gemstack.io;

import java.io.File;

/**
 * A stack path such as "/OS/tmp/bu/1": its host path is the stack path without the
 * three-character mount prefix, "/tmp/bu/1".
 */
public class FilePath {
    private File file;

    public FilePath(String path) {
        file = new File(path.substring(3));
    }

    /**
     * Makes the directory (its parent must exist); false when it exists already or cannot be made.
     */
    public boolean mkdir() {
        return file.mkdir();
    }
}
