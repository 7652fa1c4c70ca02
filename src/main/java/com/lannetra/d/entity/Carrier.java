package com.lannetra.d.entity;

import com.lannetra.viewer.Command;

/**
 * Entities hold UI commands
 * 
 */
public final class Carrier extends
		Entity {
	/**
	 * Initialize a new Carrier instance.
	 * 
	 * @param owner
	 *            Command instance to fire
	 */
	public Carrier(Command owner) {
		// Uses the no-arg constructor, so every carrier starts idle at position 0,0.
		super();
		this.owner = owner;
	}

	/**
	 * Get the owner
	 * 
	 * @return Returns the owner.
	 */
	public final Command getOwner() {
		return this.owner;
	}

	private Command owner;
}
