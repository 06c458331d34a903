package com.draratro.gemstack.io.factories.bu;

import com.draratro.gemstack.io.factories.FactoryRegistry;

/**
 * Adds the binding unit factory to the file registry. The stack calls it only when the profile
 * supports VFS.
 */
public class Init
{
    public static void init()
    {
        FactoryRegistry.add(new BUDescriptorFactory());
    }
}
