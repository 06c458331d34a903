/*
 * Checks HContainer's stacking methods by adding named child containers and reading their names in
 * index order, front first, after each move.
 */
package org.havi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import org.junit.Test;

/**
 * Stacking in an HContainer: index 0 is the front.
 */
public class HContainerTest {
    private HContainer container = new HContainer();
    private Component a = named("a");
    private Component b = named("b");
    private Component c = named("c");
    private Component d = named("d");

    private static Component named(String name) {
        Component component = new HContainer();
        component.setName(name);
        return component;
    }

    /**
     * Joins child names by index, so "bacd" means b is frontmost.
     */
    private String order() {
        String s = "";
        for (int i = 0; i < container.getComponentCount(); i++) {
            s += container.getComponent(i).getName();
        }
        return s;
    }

    @Test
    public void movesWithinTheStack() {
        container.add(a);
        container.add(b);
        container.add(c);
        container.add(d);
        // Traced from abcd: push moves a one step back, pop moves c one forward, pushBehind puts b
        // right behind a, popInFrontOf puts d right before a.
        assertTrue(container.push(a));
        assertEquals("bacd", order());
        assertTrue(container.pop(c));
        assertEquals("bcad", order());
        assertTrue(container.pushBehind(b, a));
        assertEquals("cabd", order());
        assertTrue(container.popInFrontOf(d, a));
        assertEquals("cdab", order());
        assertTrue(container.pushToBack(c));
        assertEquals("dabc", order());
        assertTrue(container.popToFront(b));
        assertEquals("bdac", order());
        // Pushing the rearmost item or popping the frontmost one still returns true and leaves the
        // order as it is.
        assertTrue(container.push(c));
        assertTrue(container.pop(b));
        assertEquals("bdac", order());
    }

    @Test
    public void addsBeforeAndAfterAnAnchor() {
        container.add(a);
        container.add(b);
        assertSame(c, container.addBefore(c, b));
        assertEquals("acb", order());
        assertSame(d, container.addAfter(d, a));
        assertEquals("adcb", order());
        // Given a component already inside, addAfter and addBefore move it rather than add it
        // twice: adcb becomes dcba, then dbca.
        assertSame(a, container.addAfter(a, b));
        assertEquals("dcba", order());
        assertSame(b, container.addBefore(b, c));
        assertEquals("dbca", order());
    }

    @Test
    public void refusesComponentsOutsideTheContainer() {
        container.add(a);
        assertFalse(container.push(b));
        // A move or add against a component not in the container returns false or null, and c is
        // not added.
        assertFalse(container.popInFrontOf(a, b));
        assertNull(container.addAfter(c, b));
        assertNull(container.addBefore(c, b));
        assertEquals("a", order());
    }
}
