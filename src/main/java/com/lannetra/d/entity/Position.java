package com.lannetra.d.entity;

import com.lannetra.d.geom.Point2;

/**
 * A position with a direction.
 */
public final class Position {
	/**
	 * Initialize a new Position instance.
	 *
	 * @param x X position
	 * @param y Y position
	 * @param z direction
	 */
	public Position(int x, int y, byte z) {
		super();
		this.x = x;
		this.y = y;
		this.direction = z;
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
		// direction; this instance is left unchanged.
		return new Position(this.x - offsetX, this.y - offsetY,
			this.direction);
	}

	/**
	 * Copies all attributes to the given position.
	 *
	 * @param pos target position
	 */
	public final void copyTo(Position pos) {
		pos.x = this.x;
		pos.y = this.y;
		pos.direction = this.direction;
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
	 * @return true if the direction is 0
	 */
	public final boolean isDirection0() {
		// Choice.handlePointer takes the focus when this is true.
		return this.direction == 0;
	}

	/**
	 * @return true if the direction is 1
	 */
	public final boolean isDirection1() {
		return this.direction == 1;
	}

	/**
	 * @return true if the direction is 2
	 */
	public final boolean isDirection2() {
		return this.direction == 2;
	}

	/**
	 * Get the direction.
	 *
	 * @return Returns the direction.
	 */
	public final byte getDirection() {
		return this.direction;
	}

	private int x;

	private int y;

	/**
	 * Direction values 0, 1 and 2 have helpers; other byte values match none of them.
	 */
	private byte direction;
}
