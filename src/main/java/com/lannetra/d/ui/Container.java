package com.lannetra.d.ui;

import java.util.Vector;

/**
 * The container.
 * 
 */
public class Container extends Component {
	/**
	 * Paints the children that have a width.
	 * 
	 * @param g
	 *            graphics to paint with
	 */
	@Override
	public void paint(javax.microedition.graphics.Graphics g) {
		for (int i = 0; i < this.children.size(); i++) {
			Component c = (Component) this.children.elementAt(i);

			// Children with zero or negative width are skipped.
			if (c.getWidth() > 0) {
				int xi = c.x;
				int yi = c.y;
				// Called with the child's offset before painting and its negation after, so the
				// next child starts from the same state.
				g.translate(xi, yi);
				c.paint(g);
				g.translate(-xi, -yi);
			}
		}
	}

	/**
	 * Adds a child, painted after the children added before it.
	 * 
	 * @param c
	 *            the child
	 */
	public final void add(Component c) {
		this.children.addElement(c);
		c.setParent(this);
	}

	/**
	 * Is this component able to handle focus.
	 * 
	 * @return Returns the focus.
	 */
	@Override
	public final boolean isFocusable() {
		// Containers never report focusable, whatever setFocusable was given.
		return false;
	}

	private Vector children = new Vector();
}
