package com.draratro.gemstack.io.factories;

/**
 * Sets up the file registry at the start of the stack: it begins with no factory.
 */
public class Init
{
    public static void init()
    {
        FactoryRegistry.factories.removeAllElements();
    }
}
