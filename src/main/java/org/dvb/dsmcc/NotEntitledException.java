package org.dvb.dsmcc;

/**
 * The application is not entitled to the object.
 */
public class NotEntitledException extends DSMCCException {
}
