package javax.tv.service.selection;

import javax.tv.locator.Locator;

/**
 * What presents part of a selected service, such as a media player.
 */
public interface ServiceContentHandler {

    /**
     * The locators of the components this handler presents.
     */
    Locator[] getServiceContentLocators();
}
