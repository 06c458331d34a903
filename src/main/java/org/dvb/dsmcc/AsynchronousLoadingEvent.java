package org.dvb.dsmcc;

import java.util.EventObject;

/**
 * The outcome of DSMCCObject.asynchronousLoad; its source is the DSMCCObject.
 */
public abstract class AsynchronousLoadingEvent extends EventObject {
    public AsynchronousLoadingEvent(DSMCCObject o) {
        super(o);
    }
}
