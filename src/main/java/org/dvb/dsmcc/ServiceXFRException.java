package org.dvb.dsmcc;

/**
 * The object is carried by another service.
 */
public class ServiceXFRException extends DSMCCException {
}
