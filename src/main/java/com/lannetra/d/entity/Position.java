package com.lannetra.d.entity;

import com.lannetra.d.geom.Point2;

/**
 * A pointer position with its action: 0 press, 1 release, 2 drag.
 */
public final class Position {
	/**
	 * Initialize a new Position instance.
	 *
	 * @param x X position
	 * @param y Y position
	 * @param action pointer action
	 */
	public Position(int x, int y, byte action) {
		super();
		this.x = x;
		this.y = y;
		this.action = action;
	}

	/**
	 * Get the X.
	 *
	 * @return Returns the x.
	 */
	public final int getX() {
		return this.x;
	}

	/**
	 * Returns a copy moved back by the given offset.
	 *
	 * @param offsetX offset subtracted from x
	 * @param offsetY offset subtracted from y
	 * @return the moved copy
	 */
	public final Position offset(int offsetX, int offsetY) {
		// Subtracts rather than adds: offset(10, 5) on (30, 20) gives (20, 15) with the same
		// action; this instance is left unchanged.
		return new Position(this.x - offsetX, this.y - offsetY,
			this.action);
	}

	/**
	 * Copies all attributes to the given position.
	 *
	 * @param pos target position
	 */
	public final void copyTo(Position pos) {
		pos.x = this.x;
		pos.y = this.y;
		pos.action = this.action;
	}

	/**
	 * Get the y.
	 *
	 * @return Returns the y.
	 */
	public final int getY() {
		return this.y;
	}

	/**
	 * @return a point at this position
	 */
	public final Point2 toPoint() {
		return new Point2(this.x, this.y);
	}

	/**
	 * @return true for a press
	 */
	public final boolean isPressed() {
		// Choice.handlePointer takes the focus when this is true.
		return this.action == 0;
	}

	/**
	 * @return true for a release
	 */
	public final boolean isReleased() {
		return this.action == 1;
	}

	/**
	 * @return true for a drag
	 */
	public final boolean isDragged() {
		return this.action == 2;
	}

	/**
	 * Get the action.
	 *
	 * @return Returns the action.
	 */
	public final byte getAction() {
		return this.action;
	}

	private int x;

	private int y;

	/**
	 * Action values 0, 1 and 2 have helpers; other byte values match none of them.
	 */
	private byte action;
}
