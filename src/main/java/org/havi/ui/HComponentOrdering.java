package org.havi.ui;

import java.awt.Component;

/**
 * Moves the components of a container within its stack; index 0 is the front.
 */
public interface HComponentOrdering {
    Component addAfter(Component component, Component behind);

    Component addBefore(Component component, Component front);

    boolean pop(Component component);

    boolean popInFrontOf(Component move, Component behind);

    boolean popToFront(Component component);

    boolean push(Component component);

    boolean pushBehind(Component move, Component front);

    boolean pushToBack(Component component);
}
