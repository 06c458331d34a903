/*
 * Keeps one worker per application context, looked up in a shared table under its lock, so queued
 * items for one context run in order on one daemon thread. queueAction finds or creates the worker
 * and appends the item. The constructor registers a cleanup for every application's destruction,
 * which removes and quits the workers of that application's key.
 */
package com.draratro.mhpstack.mhpsupport.thread;

import com.draratro.gemstack.core.CoreAppContext;
import com.draratro.mhpstack.mhpsupport.appsupport.AppObject;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Runs queued items in order, each on a worker thread of its context's application (in that
 * application's ThreadGroup), or on the stack's own worker for the system context. An
 * application's worker ends when the application is destroyed.
 */
public class ThreadManager {
    private static ThreadManager instance;

    private Hashtable workers = new Hashtable();
    /**
     * Captured when getInstance first builds the manager, so it is the group of that first
     * caller's thread.
     */
    private ThreadGroup systemGroup = Thread.currentThread().getThreadGroup();

    private ThreadManager() {
        new AppObject() {
            public void cleanup(int appKey) {
                synchronized (workers) {
                    // Keys are copied first so entries can be removed while looping.
                    Object[] contexts = workers.keySet().toArray();
                    for (int i = 0; i < contexts.length; i++) {
                        if (((CoreAppContext)contexts[i]).getAppKey() == appKey) {
                            ((Worker)workers.remove(contexts[i])).quit();
                        }
                    }
                }
            }
        }.registerCleanup();
    }

    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    public void queueAction(ActionQueueItem item) {
        CoreAppContext context = item.getContext();
        if (context == null) {
            // An item without a context runs for the context of the thread that queues it.
            context = CoreAppContext.getContext();
        }
        Worker worker;
        synchronized (workers) {
            worker = (Worker)workers.get(context);
            if (worker == null) {
                // A context without a ThreadGroup, such as the system context, gets the stack's
                // own group.
                final ThreadGroup group = (context.getThreadGroup() != null) ? context.getThreadGroup() : systemGroup;
                final Worker w = new Worker();
                // The thread is created with this code's privileges, not the calling
                // application's.
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Thread t = new Thread(group, w, "ThreadManager-" + group.getName());
                        t.setDaemon(true);
                        t.start();
                        return null;
                    }
                });
                worker = w;
                // The lookup and the insert share one lock, so concurrent callers for a context
                // create only one worker.
                workers.put(context, worker);
            }
        }
        worker.add(item);
    }

    private static class Worker implements Runnable {
        private LinkedList queue = new LinkedList();
        private boolean quit = false;

        synchronized void add(ActionQueueItem item) {
            queue.addLast(item);
            notifyAll();
        }

        synchronized void quit() {
            quit = true;
            notifyAll();
        }

        private synchronized ActionQueueItem next() throws InterruptedException {
            // The loop rechecks after each wake-up until an item arrives or the worker quits.
            while (queue.isEmpty() && !quit) {
                wait();
            }
            // Quitting takes precedence, so items still queued at that point are never run.
            return quit ? null : (ActionQueueItem)queue.removeFirst();
        }

        public void run() {
            try {
                ActionQueueItem item;
                // The thread ends once next() returns null or the wait is interrupted.
                while ((item = next()) != null) {
                    try {
                        item.doAction();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
