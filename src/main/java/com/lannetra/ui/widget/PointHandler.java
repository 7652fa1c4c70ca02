/*
 * Receives pointer moves as offsets from the press; true consumes them.
 */
package com.lannetra.ui.widget;

public interface PointHandler {

	public boolean handle(int x, int y);
}
