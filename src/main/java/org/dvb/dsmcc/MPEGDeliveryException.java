package org.dvb.dsmcc;

/**
 * An object could not be delivered (on a disc: its jar could not be read).
 */
public class MPEGDeliveryException extends DSMCCException {
}
