/*
 * Receives the outcome of loading a background image, as an event for success or for failure.
 */
package org.havi.ui.event;

import java.util.EventListener;

public interface HBackgroundImageListener extends EventListener {
    void imageLoaded(HBackgroundImageEvent event);

    void imageLoadFailed(HBackgroundImageEvent event);
}
