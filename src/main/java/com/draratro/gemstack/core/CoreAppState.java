package com.draratro.gemstack.core;

/**
 * Life-cycle state of an application: 0 while it runs, 1 once it is being destroyed. The system
 * context, and an id no running application has, read 0.
 */
public class CoreAppState {
    public static final int RUNNING = 0;
    public static final int DESTROYING = 1;

    public static int getState(CoreAppContext context) {
        return context.state;
    }

    public static int getState(CoreAppId id) {
        CoreAppContext context = CoreAppContext.getContext(id);
        return (context != null) ? context.state : RUNNING;
    }

    public static void setState(CoreAppContext context, int state) {
        context.state = state;
    }
}
