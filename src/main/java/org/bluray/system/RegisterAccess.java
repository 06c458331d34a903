package org.bluray.system;

/**
 * Access to the player's registers. The player status registers (PSRs) are kept by the player's
 * native core; each read asks it for the current value.
 */
public class RegisterAccess {

    private static RegisterAccess instance = new RegisterAccess();

    private RegisterAccess() {
    }

    public static RegisterAccess getInstance() {
        return instance;
    }

    public int getPSR(int num) {
        return readPSR(num);
    }

    private native static int readPSR(int num);
}
