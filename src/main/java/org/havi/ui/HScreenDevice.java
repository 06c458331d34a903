package org.havi.ui;

import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.mhpstack.mhpsupport.appsupport.AppObject;

import org.davic.resources.ResourceClient;

/**
 * A device of the screen that one application at a time may reserve. The application holding
 * the reservation is the one whose class loader defined the client; it loses the reservation
 * when it releases the device or is destroyed.
 */
public abstract class HScreenDevice {
    private ResourceClient client;

    /**
     * Returns false while another application holds the device; the holder reserving again
     * keeps it with the new client.
     */
    public synchronized boolean reserveDevice(ResourceClient client) {
        final CoreAppContext context = CoreAppContext.getContext();
        if (this.client != null && CoreAppContext.getContext(this.client) != context) {
            return false;
        }
        this.client = client;
        new AppObject() {
            public void cleanup(int appKey) {
                release(context);
            }
        }.registerCleanup(context.getAppKey());
        return true;
    }

    public void releaseDevice() {
        release(CoreAppContext.getContext());
    }

    private synchronized void release(CoreAppContext context) {
        if (client != null && CoreAppContext.getContext(client) == context) {
            client = null;
        }
    }

    /**
     * The client of the reservation, null when the device is free.
     */
    public ResourceClient getClient() {
        return client;
    }
}
