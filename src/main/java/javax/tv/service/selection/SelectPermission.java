package javax.tv.service.selection;

import java.security.Permission;

import javax.tv.locator.Locator;

/**
 * Permission to select a locator (or to stop) in a service context. The name "*" covers every
 * locator; the actions are "own" (the caller's own service context) or "*" (any), and "*"
 * implies "own".
 */
public final class SelectPermission extends Permission {
    private String actions;

    public SelectPermission(Locator locator, String actions) {
        this(locator == null ? "*" : locator.toExternalForm(), actions);
    }

    public SelectPermission(String locator, String actions) {
        super(locator);
        this.actions = actions.trim();
    }

    public boolean implies(Permission p) {
        if (!(p instanceof SelectPermission)) {
            return false;
        }
        return (getName().equals("*") || getName().equals(p.getName()))
            && (actions.equals("*") || actions.equals(p.getActions()));
    }

    public boolean equals(Object obj) {
        return (obj instanceof SelectPermission) && getName().equals(((SelectPermission)obj).getName())
            && actions.equals(((SelectPermission)obj).actions);
    }

    public int hashCode() {
        return getName().hashCode() ^ actions.hashCode();
    }

    public String getActions() {
        return actions;
    }
}
