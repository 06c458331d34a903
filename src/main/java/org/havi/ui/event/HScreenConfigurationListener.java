/*
 * Listener that a screen device tells through report when its configuration changes.
 */
package org.havi.ui.event;

import java.util.EventListener;

public interface HScreenConfigurationListener extends EventListener {
    void report(HScreenConfigurationEvent event);
}
