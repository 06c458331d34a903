/*
 * Stand-in for the player VM's base of a redirected java.io.FileInputStream: the VM forwards
 * the stream's calls to the subclass a descriptor factory returns.
 */
package com.oracle.orbis.io;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public abstract class BDJFileInputStreamProxy extends InputStream {

    public abstract FileDescriptor getFD() throws IOException;

    protected void finalize() throws IOException {
    }
}
