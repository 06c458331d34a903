package org.dvb.dsmcc;

/**
 * The object's path names nothing that can be loaded.
 */
public class InvalidPathnameEvent extends AsynchronousLoadingEvent {
    public InvalidPathnameEvent(DSMCCObject o) {
        super(o);
    }
}
