package com.draratro.mhpstack.mhpsupport.listener;

import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.mhpstack.mhpsupport.thread.ActionQueueItem;
import com.draratro.mhpstack.mhpsupport.thread.ThreadManager;

import java.util.Vector;

/**
 * The listeners of one event source. An asynchronous manager delivers each call on a thread of
 * the application that added the listener (through ThreadManager); a synchronous one on the
 * caller's thread. The category names the kind of source.
 */
public class ListenerManager {
    private boolean async;
    private int category;
    private Vector listeners = new Vector();
    private Vector contexts = new Vector();

    public ListenerManager(boolean async, int category) {
        this.async = async;
        this.category = category;
    }

    /**
     * A listener already added is not added twice.
     */
    public void addListener(Object listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
                contexts.addElement(CoreAppContext.getContext());
            }
        }
    }

    public void removeListener(Object listener) {
        synchronized (listeners) {
            int i = listeners.indexOf(listener);
            if (i != -1) {
                listeners.removeElementAt(i);
                contexts.removeElementAt(i);
            }
        }
    }

    public void removeAll() {
        synchronized (listeners) {
            listeners.removeAllElements();
            contexts.removeAllElements();
        }
    }

    public int size() {
        return listeners.size();
    }

    public void call(final Action action) {
        Object[] targets;
        Object[] owners;
        synchronized (listeners) {
            targets = listeners.toArray();
            owners = contexts.toArray();
        }
        for (int i = 0; i < targets.length; i++) {
            final Object listener = targets[i];
            final CoreAppContext owner = (CoreAppContext)owners[i];
            if (async) {
                ThreadManager.getInstance().queueAction(new ActionQueueItem() {
                    public CoreAppContext getContext() {
                        return owner;
                    }

                    public void doAction() {
                        action.doIt(listener);
                    }
                });
            } else {
                action.doIt(listener);
            }
        }
    }
}
