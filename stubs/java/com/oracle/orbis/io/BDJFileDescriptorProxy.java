/*
 * Stand-in for the player VM's interface behind a redirected java.io.FileDescriptor: the VM asks
 * it whether the descriptor is valid and to sync it.
 */
package com.oracle.orbis.io;

import java.io.SyncFailedException;

public interface BDJFileDescriptorProxy {

    void sync() throws SyncFailedException;

    boolean valid();
}
