package org.havi.ui;

/**
 * Raised when a screen device cannot take the configuration asked for.
 */
public class HConfigurationException extends Exception {
    public HConfigurationException() {
    }
}
