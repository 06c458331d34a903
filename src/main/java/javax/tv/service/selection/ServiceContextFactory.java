package javax.tv.service.selection;

import com.draratro.gemstack.javax.tv.service.selection.ServiceContextFactoryImpl;

import javax.tv.xlet.XletContext;

/**
 * Gives an application its service context.
 */
public abstract class ServiceContextFactory {
    private static ServiceContextFactory instance = new ServiceContextFactoryImpl();

    protected ServiceContextFactory() {
    }

    public static ServiceContextFactory getInstance() {
        return instance;
    }

    /**
     * The service context that the xlet runs in.
     */
    public abstract ServiceContext getServiceContext(XletContext context) throws SecurityException;
}
