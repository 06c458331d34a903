package org.havi.ui;

/**
 * Raised when the calling application does not hold the reservation that a change needs.
 */
public class HPermissionDeniedException extends Exception {
    public HPermissionDeniedException() {
    }
}
