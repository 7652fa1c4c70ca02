package com.lannetra.d.entity;

/**
 * Single-method callback for code that draws through the given object.
 */
public interface Painter {
	/**
	 * Paints with the given graphics.
	 *
	 * @param paint Graphics instance used for painting.
	 */
	public void paint(javax.microedition.graphics.Graphics paint);
}
