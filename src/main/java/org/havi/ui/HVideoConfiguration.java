package org.havi.ui;

/**
 * A configuration of a video device; the object a graphics template's video preferences name.
 */
public abstract class HVideoConfiguration extends HScreenConfiguration {
}
