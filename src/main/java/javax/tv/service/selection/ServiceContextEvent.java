package javax.tv.service.selection;

import java.util.EventObject;

/**
 * A change in the presentation of a service context, which is the event's source.
 */
public class ServiceContextEvent extends EventObject {

    public ServiceContextEvent(ServiceContext source) {
        super(source);
    }
}
