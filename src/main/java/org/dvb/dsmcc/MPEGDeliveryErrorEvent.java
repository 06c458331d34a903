package org.dvb.dsmcc;

/**
 * The object could not be delivered (its jar could not be read).
 */
public class MPEGDeliveryErrorEvent extends AsynchronousLoadingEvent {
    public MPEGDeliveryErrorEvent(DSMCCObject o) {
        super(o);
    }
}
