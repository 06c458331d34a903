package org.dvb.dsmcc;

/**
 * Not enough resources to load the object.
 */
public class InsufficientResourcesException extends DSMCCException {
}
