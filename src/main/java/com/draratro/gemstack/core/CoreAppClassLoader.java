package com.draratro.gemstack.core;

/**
 * Marks the class loader of an application's own classes.
 */
public interface CoreAppClassLoader {
}
