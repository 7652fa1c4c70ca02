/*
 * Callback type for code handed Carrier entities, each wrapping a UI Command.
 */
package com.lannetra.d.entity;

public interface CarrierVisitor {
	/**
	 * The Command is reachable through entity.getOwner().
	 */
	void visit(Carrier entity);
}
