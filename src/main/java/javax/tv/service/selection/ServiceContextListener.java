package javax.tv.service.selection;

import java.util.EventListener;

/**
 * Told of the presentation changes of a service context.
 */
public interface ServiceContextListener extends EventListener {
    void receiveServiceContextEvent(ServiceContextEvent e);
}
