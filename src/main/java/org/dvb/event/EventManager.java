package org.dvb.event;

/**
 * The one event manager of the stack, made on first use.
 */
public class EventManager {

    private static EventManager instance = null;

    protected EventManager() {
    }

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }
}
