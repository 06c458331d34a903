package org.dvb.dsmcc;

import java.util.EventListener;

/**
 * A listener for changes of a DSM-CC object; disc objects never change, so it is never called.
 */
public interface ObjectChangeEventListener extends EventListener {
}
