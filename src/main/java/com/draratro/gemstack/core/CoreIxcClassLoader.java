package com.draratro.gemstack.core;

/**
 * The loader in which inter-xlet communication defines the proxy classes an application sees.
 */
public interface CoreIxcClassLoader {

    /**
     * Returns the proxy class of that name already defined here, or null.
     */
    Class findLoadedProxyClass(String name);

    Class defineProxyClass(String name, byte[] classBytes);
}
