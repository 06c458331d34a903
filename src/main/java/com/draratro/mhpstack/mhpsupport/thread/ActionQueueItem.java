package com.draratro.mhpstack.mhpsupport.thread;

import com.draratro.gemstack.core.CoreAppContext;

/**
 * Work queued on ThreadManager, run on a thread of its context's application.
 */
public interface ActionQueueItem {
    CoreAppContext getContext();

    void doAction();
}
