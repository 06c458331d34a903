package org.dvb.dsmcc;

import java.util.EventListener;

/**
 * Receives the outcome of DSMCCObject.asynchronousLoad.
 */
public interface AsynchronousLoadingEventListener extends EventListener {
    void receiveEvent(AsynchronousLoadingEvent e);
}
