package org.havi.ui;

import java.awt.Component;
import java.awt.Container;
import java.io.Serializable;

/**
 * Orders the children of one container as a stack: index 0 is the front and the last index is the
 * back.
 */
class ComponentOrderingDelegate implements HComponentOrdering, Serializable {
    private Container container;

    /**
     * Private so that every instance wraps a container; all methods dereference it.
     */
    private ComponentOrderingDelegate(){
    }

    public ComponentOrderingDelegate(Container container) {
    	this.container = container;
    }

    /**
     * Finds the child by identity, not equals. Returns -1 for null or a non-member.
     */
    protected synchronized int getComponentPosition(Component child) {
        if (child == null) return -1;

        int componentCount = container.getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            if (child == container.getComponent(i)) return i;
        }

        return -1;
    }

    /**
     * Adds an HComponent to the container, immediately after the HComponent
     * referenced by <code>anchor</code>. The HComponent <code>comp</code>
     * must either already be a member of this container, such that it is
     * being moved down the stack, or must not be a member of any container.
     * If this method returns successfully then <code>comp</code> will be
     * part of this container.
     *
     * @param comp The HComponent to be added to or moved within this container.
     * @param anchor The HComponent in this container to add <code>comp</code> after.
     * It must already be part of this container.
     * @return <code>comp</code> if it was successfully added or moved,
     * or null if <code>anchor</code> is not part of this container.
     * @throws <code>NullPointerException</code> if <code>comp</code>
     * or <code>anchor</code> are null.
     */
    public synchronized Component addAfter(Component comp, Component anchor) {
    	if (comp==null || anchor ==null) {
            throw new NullPointerException();
    	}

	int beforePosition = getComponentPosition(anchor);
	if (beforePosition == -1) {  // anchor not in container
            return null;
	}

    	// A non-negative index means comp is already a child, so it is moved rather than added.
    	int compPosition = getComponentPosition(comp);

    	if (compPosition >= 0) {
    		// Adding a component after itself changes nothing but still returns comp.
    		if (comp != anchor) {
    			// The tree lock spans remove and add, so no other AWT thread sees the container
    			// without comp.
    			synchronized(container.getTreeLock()) {
    				container.remove(comp);
    				// Removal shifts anchor forward when comp was in front of it. With comp at 1
    				// and anchor at 3, anchor becomes 2 and comp goes in at 3, right behind it.
    				beforePosition = getComponentPosition(anchor);
    				container.add(comp, beforePosition+1);
    			}

                                // Repaint only when on screen; a hidden container paints when
                                // shown.
                                if( container.isShowing() ) {
                                  container.repaint();
                                }
    		}
    	} else {
    		container.add(comp, beforePosition+1);

                        if( container.isShowing() ) {
                          container.repaint();
                        }
    	}

    	return comp;
    }

    /**
     * Adds an HComponent to the container, immediately before the HComponent
     * referenced by <code>anchor</code>. The HComponent <code>comp</code>
     * must either already be a member of this container, such that it is
     * being moved up the stack, or must not be a member of any container.
     * If this method returns successfully then <code>comp</code> will be
     * part of this container.
     *
     * @param comp The HComponent to be added to or moved within this container.
     * @param anchor The HComponent in this container to add <code>comp</code> before.
     * It must already be part of this container.
     * @return <code>comp</code> if it was successfully added or moved,
     * or null if <code>anchor</code> is not part of this container.
     * @throws <code>NullPointerException</code> if <code>comp</code>
     * or <code>anchor</code> are null.
     */
    public synchronized Component addBefore(Component comp, Component anchor) {
    	if (comp==null || anchor ==null) {
            throw new NullPointerException();
    	}

    	int beforePosition = getComponentPosition(anchor);
    	if (beforePosition == -1) {  //anchor not in container
            return null;
    	}

    	int compPosition = getComponentPosition(comp);
    	if (compPosition >= 0) {
    		if (comp != anchor) {
    			synchronized(container.getTreeLock()) {
    				container.remove(comp);
    				beforePosition = getComponentPosition(anchor);  //need to get new position after removal
    				// With comp at 3 and anchor at 1, anchor stays at 1 and comp goes in at 1,
    				// pushing anchor to 2.
    				container.add(comp, beforePosition);
    			}
    			if( container.isShowing() ) {
                          container.repaint();
                        }
    		}
    	} else {
    		container.add(comp, beforePosition);
    		if( container.isShowing() ) {
                          container.repaint();
                        }
    	}
    	return comp;
    }

    /**
     * Pops an HComponent in the container up one level in the stack.
     * If the HComponent is already at the front of the stack then no
     * swap occurs.
     *
     * @param comp The HComponent to be moved up the stack. It must
     * already be part of this container.
     * @return true if the operation was successful, otherwise false
     * if the HComponent is not part of this container.
     * @throws <code>NullPointerException</code> if <code>comp</code>
     * is null.
     */
	public synchronized boolean pop(Component comp) {
		if (comp == null) {
			throw new NullPointerException();
		}

		int position = getComponentPosition(comp);
		if (position==-1) {
			return false;
		} else if (position == 0){
			// Already at the front: nothing moves, but the call still counts as a success.
			return true;
		} else {
			// Swaps comp with its neighbour toward the front. For example, comp at 2 ends at 1.
			popInFrontOf(comp, container.getComponent(position-1));
		}

		return true;
	}

    /**
     * Pops an HComponent in the container up the stack to the level
     * above the HComponent referenced by <code>anchor</code>. Both the
     * HComponent <code>comp</code> and the HComponent <code>anchor</code>
     * must be part of this container.
     *
     * @param comp The HComponent to be moved within this container.
     * It must already be part of this container.
     * @param anchor The HComponent in this container whose level the
     * <code>comp</code> HComponent must move to. It must already be
     * part of this container.
     * @return true if the operation was successful, otherwise false
     * if the HComponent could not be moved successfully.
     * @throws <code>NullPointerException</code> if <code>comp</code>
     * or <code>anchor</code> are null.
     */
	public synchronized boolean popInFrontOf(Component comp, Component anchor) {
		if (comp == null || anchor == null) {
			throw new NullPointerException();
		}

		int position = getComponentPosition(comp);
		int anchorPosition = getComponentPosition(anchor);

		//Both components must be in container
		if (position == -1 || anchorPosition == -1) {
			return false;
		}

		// comp equal to anchor returns true with no change.
		if (comp != anchor) {
			synchronized(container.getTreeLock()) {
				container.remove(comp);
				// comp takes anchor's slot directly in front of it. If comp started in front, say
				// at 0 with anchor at 2, it ends at 1, moving toward the back.
				anchorPosition = getComponentPosition(anchor);
				container.add(comp, anchorPosition); //pops directly in front of anchor
			}

		if (container.isShowing()) {
				container.repaint();
			}
		}

		return true;
	}

    /**
     * Pops an HComponent in the container up the stack to the
     * topmost level. The HComponent <code>comp</code> must be part
     * of this container.
     *
     * @param comp The HComponent to be moved to the top of the stack.
     * It must already be part of this container.
     * @return true if the operation was successful, otherwise false
     * if the HComponent is not part of this container.
     * @throws <code>NullPointerException</code> if <code>comp</code>
     * is null.
     */
	public synchronized boolean popToFront(Component comp) {
		if (comp == null) {
			throw new NullPointerException();
		}

		int position = getComponentPosition(comp);
		if (position==-1) {
			return false;
		} else if (position == 0){
			return true;
		} else {
			popInFrontOf(comp, container.getComponent(0));
		}

		return true;
	}

	/**
     * Pushes an HComponent in the container down one level in the
     * stack. If the HComponent is already at the back of the stack
     * then no swap occurs.
	 *
	 * @param comp The HComponent to be moved down the stack. It must
	 * already be part of this container.
     * @return true if the operation was successful, otherwise false
     * if the HComponent is not part of this container.
     * @throws <code>NullPointerException</code> if <code>comp</code>
     * is null.
 	 */
	public synchronized boolean push(Component comp){
		if (comp == null) {
			throw new NullPointerException();
		}

		int position = getComponentPosition(comp);
		if (position==-1) {
			return false;
		} else if (position == container.getComponentCount() - 1){
			return true;
		} else {
			pushBehind(comp, container.getComponent(position+1));
		}
		return true;
	}

    /**
     * Pushes an HComponent in the container down the stack to the
     * level below the HComponent referenced by <code>anchor</code>.
     * Both the HComponent <code>comp</code> and the HComponent
     * <code>anchor</code> must be part of this container.
     *
     * @param comp The HComponent to be moved within this container.
     * It must already be part of this container.
     * @param anchor The HComponent in this container whose level the
     * <code>comp</code> HComponent must move to. It must already be
     * part of this container.
     * @return true if the operation was successful, otherwise false
     * if the HComponent could not be moved successfully.
     * @throws <code>NullPointerException</code> if <code>comp</code>
     * or <code>anchor</code> are null.
 	 */
	public synchronized boolean pushBehind(Component comp, Component anchor) {
		if (comp == null || anchor == null) {
			throw new NullPointerException();
		}

		int position = getComponentPosition(comp);
		int anchorPosition = getComponentPosition(anchor);

		//Both components must be in container
		if (position == -1 || anchorPosition == -1) {
			return false;
		}

		if (comp != anchor) {
			synchronized(container.getTreeLock()) {
				container.remove(comp);
				// With comp at 1 and anchor at 3, anchor becomes 2 after removal and comp goes in
				// at 3.
				anchorPosition = getComponentPosition(anchor);
				container.add(comp, anchorPosition+1); //pushes directly behind anchor
			}

			if (container.isShowing()) {
				container.repaint();
			}
		}

		return true;
	}

    /**
     * Pushes an HComponent in the container down the stack to the
     * bottom-most level. The HComponent <code>comp</code> must be part
     * of this container.
     *
     * @param comp The HComponent to be moved to the bottom of the stack.
     * It must already be part of this container.
     * @return true if the operation was successful, otherwise false
     * if the HComponent is not part of this container.
     * @throws <code>NullPointerException</code> if <code>comp</code>
     * is null.
     */
	public synchronized boolean pushToBack(Component comp){
		if (comp == null) {
			throw new NullPointerException();
		}

		int position = getComponentPosition(comp);
		if (position==-1) {
			return false;
		} else if (position == container.getComponentCount() - 1){
			return true;
		} else {
			pushBehind(comp, container.getComponent(container.getComponentCount()-1));
		}
		return true;
	}
}
