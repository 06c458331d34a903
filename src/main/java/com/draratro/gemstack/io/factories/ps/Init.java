package com.draratro.gemstack.io.factories.ps;

import com.draratro.gemstack.io.factories.FactoryRegistry;

/**
 * Adds the persistent storage factory to the file registry.
 */
public class Init
{
    public static void init()
    {
        FactoryRegistry.add(new PSDescriptorFactory());
    }
}
