package org.dvb.dsmcc;

/**
 * The server could not deliver an object.
 */
public class ServerDeliveryException extends DSMCCException {
}
