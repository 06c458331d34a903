package com.draratro.mhpstack.mhpsupport.listener;

/**
 * What a ListenerManager does to each of its listeners.
 */
public interface Action {
    void doIt(Object listener);
}
