package org.dvb.dsmcc;

/**
 * The base of the DSM-CC errors.
 */
public class DSMCCException extends java.io.IOException {
    public DSMCCException() {
    }

    public DSMCCException(String message) {
        super(message);
    }
}
