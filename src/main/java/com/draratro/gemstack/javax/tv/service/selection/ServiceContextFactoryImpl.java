package com.draratro.gemstack.javax.tv.service.selection;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.tv.service.selection.ServiceContext;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.XletContext;

/**
 * Every application runs in the one service context of the player, which presents one title at a
 * time. It is made on the first request and presents what the player plays once it returns.
 */
public class ServiceContextFactoryImpl extends ServiceContextFactory {
    private ServiceContextImpl context;

    /**
     * The context is made with the stack's own rights, not the calling application's: its player
     * reads JMF's registry and starts JMF's threads.
     */
    public synchronized ServiceContext getServiceContext(XletContext xletContext) {
        if (context == null) {
            context = (ServiceContextImpl) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    ServiceContextImpl created = new ServiceContextImpl();
                    created.init();
                    return created;
                }
            });
        }
        return context;
    }
}
