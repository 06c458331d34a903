package org.dvb.dsmcc;

/**
 * An object's data has an invalid format.
 */
public class InvalidFormatException extends DSMCCException {
}
