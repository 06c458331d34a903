package javax.tv.service.selection;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;
import javax.tv.service.Service;

/**
 * Presents a service (or some of its components) and reports the presentation to its listeners.
 */
public interface ServiceContext {

    void select(Service service) throws SecurityException;

    /**
     * Presents the components the locators name; they must belong to one service.
     */
    void select(Locator[] components) throws InvalidLocatorException,
            InvalidServiceComponentException, SecurityException;

    void stop() throws SecurityException;

    void destroy() throws SecurityException;

    ServiceContentHandler[] getServiceContentHandlers() throws SecurityException;

    Service getService();

    void addListener(ServiceContextListener listener);

    void removeListener(ServiceContextListener listener);
}
