package com.draratro.bdjstack.system;

import org.bluray.system.RegisterAccess;

/**
 * The stack's record of title playback: the title playing (PSR 4), a restart asked for a title,
 * and a title change that a selection has begun and playback has not reached yet.
 */
public class BDJModule {
    private static BDJModule instance = new BDJModule();

    private boolean titleRestart;
    private int restartTitle = -1;
    private boolean titleChange;

    private BDJModule() {
    }

    public static BDJModule getInstance() {
        return instance;
    }

    public int getCurrentTitle() {
        return RegisterAccess.getInstance().getPSR(4);
    }

    public synchronized void setTitleRestart(boolean restart, int title) {
        titleRestart = restart;
        restartTitle = title;
    }

    /**
     * Whether a restart was asked for this title.
     */
    public synchronized boolean getTitleRestart(int title) {
        return titleRestart && restartTitle == title;
    }

    public synchronized void setTitleChange(boolean change) {
        titleChange = change;
    }

    public synchronized boolean getTitleChange() {
        return titleChange;
    }
}
