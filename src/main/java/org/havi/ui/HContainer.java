/*
 * Each of the eight HComponentOrdering methods passes its arguments unchanged to one delegate and
 * returns its result, so every stacking rule lives in ComponentOrderingDelegate.
 */
package org.havi.ui;

import java.awt.Component;
import java.awt.Container;

/**
 * A container whose children are stacked; the ordering is done by a ComponentOrderingDelegate.
 */
public class HContainer extends Container implements HComponentOrdering {
    /**
     * Given this container so that the delegate reorders this container's own children; each
     * HContainer gets its own delegate.
     */
    private ComponentOrderingDelegate ordering = new ComponentOrderingDelegate(this);

    public Component addAfter(Component component, Component behind) {
        return ordering.addAfter(component, behind);
    }

    public Component addBefore(Component component, Component front) {
        return ordering.addBefore(component, front);
    }

    public boolean pop(Component component) {
        return ordering.pop(component);
    }

    public boolean popInFrontOf(Component move, Component behind) {
        return ordering.popInFrontOf(move, behind);
    }

    public boolean popToFront(Component component) {
        return ordering.popToFront(component);
    }

    public boolean push(Component component) {
        return ordering.push(component);
    }

    public boolean pushBehind(Component move, Component front) {
        return ordering.pushBehind(move, front);
    }

    public boolean pushToBack(Component component) {
        return ordering.pushToBack(component);
    }
}
