package javax.tv.media;

import java.security.BasicPermission;

import javax.tv.locator.Locator;

/**
 * Permission to select the media a locator names; a null locator stands for every locator.
 */
public final class MediaSelectPermission extends BasicPermission {
    public MediaSelectPermission(Locator locator) {
        super(locator == null ? "*" : locator.toExternalForm());
    }
}
