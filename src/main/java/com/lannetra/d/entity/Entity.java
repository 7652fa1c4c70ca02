package com.lannetra.d.entity;

/**
 * Game hold base data are <code>x</code> and <code>y</code>.
 * 
 */
public class Entity {

	/**
	 * Initialize a new Entity instance.
	 */
	protected Entity() {
		// Fields keep their default of 0, so an entity built this way is idle at position 0,0.
		super();
	}

	/**
	 * Initialize a new Entity instance.
	 * 
	 * @param x
	 *            X pos
	 * @param y
	 *            Y pos
	 * @param state
	 *            state of this entity (active/idle)
	 */
	public Entity(int x, int y, byte state) {
		this.x = x;
		this.y = y;
		this.state = state;
	}

	/**
	 * Copy all attributes from this entity to given destination
	 * 
	 * @param dest
	 *            target entity to store this
	 */
	public final void copyTo(Entity dest) {
		// Only the Entity fields are copied; subclass fields such as a Carrier owner stay as they
		// are.
		dest.y = this.y;
		dest.x = this.x;
		dest.state = this.state;
	}

	/**
	 * Mark this as active
	 */
	public final void activate() {
		this.state = 1;
	}

	/**
	 * 
	 * @return true if this is idle
	 */
	public final boolean isIdle() {
		// State 0 means idle and 1 means active; any other byte value is neither.
		return this.state == 0;
	}

	/**
	 * 
	 * @return true if this is active
	 */
	public final boolean isActive() {
		return this.state == 1;
	}

	/**
	 * Get the X position.
	 * 
	 * @return Returns the x position.
	 */
	public final int getX() {
		return x;
	}

	/**
	 * Get the Y position.
	 * 
	 * @return Returns the y position.
	 */
	public final int getY() {
		return y;
	}

	private int x; // x position

	private int y; // y position; input events use it as an action ID.

	private byte state;
}
