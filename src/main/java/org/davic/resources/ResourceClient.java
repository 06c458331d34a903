package org.davic.resources;

/**
 * Implemented by an application that reserves a resource, such as a screen device.
 */
public interface ResourceClient {
}
