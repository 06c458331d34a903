package com.draratro.bdjstack.security.pdbuilder.prfparser;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;

/**
 * The permissions the element parsers grant, in the order they were added.
 */
class PermissionSet extends PermissionCollection {
    private Permissions permissions = new Permissions();
    private Permission last;

    /**
     * Throws SecurityException once the set is read-only.
     */
    public void add(Permission permission) {
        if (isReadOnly()) {
            throw new SecurityException("read-only PermissionSet");
        }
        permissions.add(permission);
        last = permission;
    }

    /**
     * The permission added last, null when none was.
     */
    public Permission getLast() {
        return last;
    }

    public boolean implies(Permission permission) {
        return permissions.implies(permission);
    }

    public Enumeration elements() {
        return permissions.elements();
    }
}
