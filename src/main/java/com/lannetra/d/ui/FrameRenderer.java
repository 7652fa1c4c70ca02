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
	void paintNormal(javax.microedition.a.j g);

	void paintFocused(javax.microedition.a.j g);
}
