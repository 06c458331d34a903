package org.dvb.dsmcc;

/**
 * unload() was called on an object that is not loaded.
 */
public class NotLoadedException extends DSMCCException {
}
