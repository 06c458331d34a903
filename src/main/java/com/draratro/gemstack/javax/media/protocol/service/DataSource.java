package com.draratro.gemstack.javax.media.protocol.service;

import javax.media.Time;
import javax.tv.locator.Locator;

/**
 * The JMF data source of a service context: it carries the locators of the components to present
 * to the Player that javax.media.Manager makes for its content type. There is no stream to read
 * here; the player's core reaches the content the locators name. Subclasses give the content type.
 */
public abstract class DataSource extends javax.media.protocol.DataSource {
    private Locator[] locators;

    public synchronized void setLocators(Locator[] locators) {
        this.locators = locators;
    }

    /**
     * The locators set last; null before any.
     */
    public synchronized Locator[] getLocators() {
        return locators;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public void start() {
    }

    public void stop() {
    }

    public Object getControl(String controlType) {
        return null;
    }

    public Object[] getControls() {
        return new Object[0];
    }

    public Time getDuration() {
        return DURATION_UNKNOWN;
    }
}
