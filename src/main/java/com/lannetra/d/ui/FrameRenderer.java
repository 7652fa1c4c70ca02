package com.lannetra.d.ui;

/**
 * Describes a renderer of frames.
 * 
 * 
 */
public interface FrameRenderer {

	/**
	 * Frame calls paintNormal when not pressed and paintFocused when pressed.
	 */
	void paintNormal(javax.microedition.graphics.Graphics g);

	void paintFocused(javax.microedition.graphics.Graphics g);
}
