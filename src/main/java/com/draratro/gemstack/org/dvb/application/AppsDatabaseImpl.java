package com.draratro.gemstack.org.dvb.application;

import com.draratro.bdjstack.system.BDJModule;

/**
 * The database of the applications of the title that plays. It is renewed when a title change
 * is over, which the playback engine marks once the new title plays.
 */
public class AppsDatabaseImpl {
    private static AppsDatabaseImpl instance = new AppsDatabaseImpl();

    private AppsDatabaseImpl() {
    }

    public static AppsDatabaseImpl getInstance() {
        return instance;
    }

    /**
     * Waits until no title change is pending, checking every milliseconds, for at most timeout
     * milliseconds. An interrupt ends the wait.
     */
    public static void waitNewAppsDatabaseEvent(int milliseconds, int timeout) {
        for (int waited = 0; waited < timeout && BDJModule.getInstance().getTitleChange();
             waited += milliseconds) {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
