package javax.tv.service;

import javax.tv.locator.Locator;

/**
 * A service that a service context can select; on a Blu-ray disc, a title.
 */
public interface Service {
    Locator getLocator();
}
