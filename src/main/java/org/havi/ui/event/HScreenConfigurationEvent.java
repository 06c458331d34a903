package org.havi.ui.event;

import java.util.EventObject;

/**
 * Tells a listener that the configuration of a screen device changed; the source is the device.
 */
public class HScreenConfigurationEvent extends EventObject {
    public HScreenConfigurationEvent(Object source) {
        super(source);
    }
}
