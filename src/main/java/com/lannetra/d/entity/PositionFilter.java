package com.lannetra.d.entity;

/**
 * Basic input controller
 * 
 */
public interface PositionFilter {

	/**
	 * Counterpart of EntityFilter that receives a Position instead of an Entity.
	 */
	boolean accept(Position input);
}
