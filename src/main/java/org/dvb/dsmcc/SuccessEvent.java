package org.dvb.dsmcc;

/**
 * The object was loaded.
 */
public class SuccessEvent extends AsynchronousLoadingEvent {
    public SuccessEvent(DSMCCObject o) {
        super(o);
    }
}
