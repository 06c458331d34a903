package com.draratro.gemstack.io.factories;

import java.util.Vector;

/**
 * The descriptor factories in use. The VM makes one look-up per file operation: the factory
 * that handles the path for the current application.
 */
public class FactoryRegistry
{
    static Vector factories = new Vector();

    public static void add(ComponentDescriptorFactory factory)
    {
        factories.addElement(factory);
    }

    public static void remove(ComponentDescriptorFactory factory)
    {
        factories.removeElement(factory);
    }

    /**
     * The first factory, in the order added, whose handles() accepts the path; null when none.
     */
    public static ComponentDescriptorFactory getFactory(int type, String path)
    {
        Object[] list = factories.toArray();
        for (int i = 0; i < list.length; i++) {
            ComponentDescriptorFactory factory = (ComponentDescriptorFactory)list[i];
            if (factory.handles(type, path)) {
                return factory;
            }
        }
        return null;
    }
}
