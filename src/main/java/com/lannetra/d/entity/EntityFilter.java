package com.lannetra.d.entity;

/**
 * Basic input controller
 * 
 */
public interface EntityFilter {

	/**
	 * Component.handleInput returns this result as whether the event was handled.
	 */
	boolean accept(Entity input);
}
