package com.lannetra.net.http;

import java.util.Vector;

import javax.microedition.graphics.Display;
import javax.microedition.graphics.Displayable;

/**
 * The local Handle Stack to manage Handle changed.
 * 
 */
public final class HandleStack {

	private Vector handles;

	public HandleStack() {
		handles = new Vector();
		// push ignores null, so the stack starts empty if this yields null.
		push(Display.getCurrent()); // Default handle;
	}

	/**
	 * Reapplies the top entry after every change; with an empty stack nothing is applied.
	 */
	private void applyTopHandle() {
		if (!handles.isEmpty())
			Display.setCurrent((Displayable) handles.lastElement());
	}

	/**
	 * push a new handle onto stack.
	 * 
	 * @param handle
	 *            the handle to show
	 */
	public final void push(Displayable handle) {
		if(handle == null)
			return;
		synchronized (handles) {
			handles.addElement(handle);
			applyTopHandle();
		}
	}

	/**
	 * remove a handle from stack.
	 * 
	 * @param handle
	 *            the handle to hide
	 * @return the new top handle, or null if the handle was not on the stack
	 *         or the stack is empty
	 */
	public final Displayable remove(final Displayable handle) {
		synchronized (handles) {
			// Only the first equal entry is removed, so a handle pushed twice stays on the stack
			// once.
			if (handles.removeElement(handle)) {
				applyTopHandle();
				if (!handles.isEmpty())
					return (Displayable) handles.lastElement();
			}
		}
		return null;
	}

}
