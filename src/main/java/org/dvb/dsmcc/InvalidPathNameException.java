package org.dvb.dsmcc;

/**
 * The path names no object that can be loaded.
 */
public class InvalidPathNameException extends DSMCCException {
    public InvalidPathNameException() {
    }

    public InvalidPathNameException(String path) {
        super(path);
    }
}
