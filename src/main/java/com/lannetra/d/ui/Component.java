package com.lannetra.d.ui;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Position;
import com.lannetra.d.geom.Point2;
import com.lannetra.d.geom.Rectangle;
import com.lannetra.theme.ThemeStore;
import com.lannetra.log.Logger;

/**
 * Display an user interface component.
 * 
 */
public abstract class Component extends
		Rectangle {
	/**
	 * Set the handler for this component.
	 * 
	 * @param listener
	 *            input handler
	 */
	public final void setHandler(EntityFilter listener) {
		// Replaces any previous handler; null makes handleInput report every input as unhandled.
		this.handler = listener;
	}

	/**
	 * Set the parent of this component.
	 * 
	 * @param c
	 *            parent component
	 */
	public final void setParent(Component c) {
		this.parent = c;
	}

	/**
	 * Sets the Name attribute of the Component object.
	 * 
	 * @param name
	 *            The new Name value
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Passes the input event to the handler.
	 * 
	 * @param ev
	 *            input event
	 * @return true if the handler accepted the event
	 */
	public boolean handleInput(Entity ev) {
		// With no handler every input is reported unhandled.
		return this.handler != null ? this.handler.accept(ev) : false;
	}

	/**
	 * Handles a pointer event.
	 * 
	 * @param ev
	 *            pointer position
	 * @return true if the event was handled
	 */
	public boolean handlePointer(Position ev) {
		return false;
	}

	/**
	 * Paints this component.
	 * 
	 * @param g
	 *            graphics to paint with
	 */
	protected abstract void paint(javax.microedition.graphics.Graphics g);

	/**
	 * Is this component able to handle focus.
	 * 
	 * @param state
	 *            true if this is focusable
	 */
	public final void setFocusable(boolean state) {
		this.focusable = state;
	}

	/**
	 * Called when the focus is lost.
	 */
	protected void onBlur() {
		this.focused = false;
	}

	/**
	 * Set the alpha value
	 * 
	 * @param value
	 *            alpha value
	 */
	public void setAlpha(int value) {
		this.alpha = value;
	}

	/**
	 * Requests a repaint of the given area through the parent chain.
	 * 
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @param width
	 *            width
	 * @param height
	 *            height
	 */
	public final void repaintRect(int x, int y, int width, int height) {
		// Walks parent links up to the root; the links must not form a cycle, or this never
		// returns. The root's bounds are folded in after the loop.
		Component last = this;

		while (last.parent != null) {
			Component prev = last;
			last = last.parent;
			x = Math.min(prev.x, x);
			y = Math.min(prev.y, y);
			width = Math.max(width, prev.width);
			height = Math.min(height, prev.height);
		}

		PlatformApp.getGameLoop().redrawArea(Math.min(last.x, x),
			Math.min(last.y, y), Math.max(width, last.width),
			Math.min(height, last.height));
	}

	/**
	 * Set the visible state of this component.
	 * 
	 * @param state
	 *            true if this is visible
	 */
	public final void setVisible(boolean state) {
		this.visible = state;
	}

	/**
	 * Called when the focus is gained.
	 */
	protected void onFocus() {
		this.focused = false;
	}

	/**
	 * Sets the Location attribute of the Component object.
	 * 
	 * @param xPos
	 *            The new Location value
	 * @param yPos
	 *            The new Location value
	 */
	@Override
	public final void setLocation(int xPos, int yPos) {
		// Only moves the component; width and height stay unchanged.
		this.x = xPos;
		this.y = yPos;
	}

	/**
	 * Set this component dirty.
	 */
	public final void invalidate() {
		// Only sets the flag; no repaint is requested.
		this.needsRepaint = true;
	}

	/**
	 * Get the width of this component.
	 * 
	 * @return Returns the width.
	 */
	@Override
	public final int getWidth() {
		return this.width;
	}

	/**
	 * Get the height of this component.
	 * 
	 * @return Returns the height.
	 */
	@Override
	public final int getHeight() {
		return this.height;
	}

	/**
	 * Get the alpha.
	 * 
	 * @return Returns the alpha.
	 */
	public final int getAlpha() {
		return this.alpha;
	}

	/**
	 * Gets the name of this component.
	 * 
	 * @return The name
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Is this component visible.
	 * 
	 * @return <code>true</code> if this is visible
	 */
	public final boolean isVisible() {
		return this.visible;
	}

	/**
	 * Is this component able to handle focus.
	 * 
	 * @return Returns the focusable.
	 */
	public boolean isFocusable() {
		return this.focusable;
	}

	/**
	 * Requests a repaint of this component.
	 */
	public final void repaint() {
		// A root component asks the game loop for its own bounds; others go through the parent's
		// repaintRect.
		if (this.parent != null) {
			this.parent.repaintRect(this.x, this.y, this.width,
				this.height);
		} else {
			PlatformApp.getGameLoop().redrawArea(this.x, this.y,
				this.width, this.height);
		}
	}

	/**
	 * Gets the Location attribute of the Component object.
	 * 
	 * @return The Location value
	 */
	public Point2 getLocation() {
		// Returns a new point on each call; changing it does not move the component.
		return new Point2(this.x, this.y);
	}

	private Component parent;

	private String name;

	/**
	 * Input handler
	 */
	protected EntityFilter handler;

	/**
	 * Theme for UI look and feel
	 */
	protected ThemeStore theme = PlatformApp.getResources();

	static {
		Logger.getLogger("Component");
	}

	/**
	 * Holds the visible state data
	 */
	protected boolean visible = true;

	/**
	 * Hold the alpha data
	 */
	protected int alpha = 32;

	/**
	 * This flag determines whether this needs repaint or not.
	 */
	protected boolean needsRepaint;

	/**
	 * Flag indicating if this is focusable or not.
	 */
	protected boolean focusable;

	/**
	 * This flag determines whether this is in focus or not.
	 */
	protected boolean focused;
}
