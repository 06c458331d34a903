/*
 * Stand-in for the player VM's file redirection base: the VM hands java.io.File operations on a
 * stack path to the BDJFileProxy a descriptor factory returns. This replacement forwards every
 * operation to java.io.File on the path it is given.
 */
package com.oracle.orbis.io;

import java.io.File;
import java.io.IOException;

public class BDJFileProxy {

    private File file;

    public BDJFileProxy(String path) {
        file = new File(path);
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean delete() {
        return file.delete();
    }

    public void deleteOnExit() {
        file.deleteOnExit();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isAbsolute() {
        return file.isAbsolute();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public boolean setLastModified(long time) {
        return file.setLastModified(time);
    }

    public boolean setReadOnly() {
        return file.setReadOnly();
    }

    public long length() {
        return file.length();
    }

    public String[] list() {
        return file.list();
    }

    public boolean mkdir() {
        return file.mkdir();
    }

    public boolean createNewFile() throws IOException {
        return file.createNewFile();
    }

    public boolean renameTo(String dest) {
        return file.renameTo(new File(dest));
    }

    public String toString() {
        return file.getPath();
    }
}
