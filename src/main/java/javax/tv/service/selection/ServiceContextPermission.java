package javax.tv.service.selection;

import java.security.Permission;

/**
 * Permission to call a ServiceContext operation ("access", "getServiceContentHandlers", ...;
 * "*" for all). The actions are "own" (the caller's own service context) or "*" (any), and "*"
 * implies "own".
 */
public final class ServiceContextPermission extends Permission {
    private String actions;

    public ServiceContextPermission(String name, String actions) {
        super(name);
        this.actions = actions.trim();
    }

    public boolean implies(Permission p) {
        if (!(p instanceof ServiceContextPermission)) {
            return false;
        }
        return (getName().equals("*") || getName().equals(p.getName()))
            && (actions.equals("*") || actions.equals(p.getActions()));
    }

    public boolean equals(Object obj) {
        return (obj instanceof ServiceContextPermission)
            && getName().equals(((ServiceContextPermission)obj).getName())
            && actions.equals(((ServiceContextPermission)obj).actions);
    }

    public int hashCode() {
        return getName().hashCode() ^ actions.hashCode();
    }

    public String getActions() {
        return actions;
    }
}
