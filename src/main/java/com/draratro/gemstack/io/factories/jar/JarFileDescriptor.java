/*
 * Descriptor proxy that counts as valid while any non-null object is set and as invalid once
 * cleared; sync does nothing.
 */
package com.draratro.gemstack.io.factories.jar;

import com.oracle.orbis.io.BDJFileDescriptorProxy;

import java.io.SyncFailedException;

class JarFileDescriptor implements BDJFileDescriptorProxy
{
    private Object valid = null;
    void set(Object v) {
	valid = v;
    }
    public void sync()
        throws SyncFailedException
    {
    }

    public boolean valid()
    {
	return valid != null;
    }
}
