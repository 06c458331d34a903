package javax.tv.service;

import java.security.BasicPermission;

import javax.tv.locator.Locator;

/**
 * Permission to read the service information a locator names; a null locator stands for every
 * locator.
 */
public final class ReadPermission extends BasicPermission {
    public ReadPermission(Locator locator) {
        super(locator == null ? "*" : locator.toExternalForm());
    }
}
