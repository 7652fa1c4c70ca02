package com.lannetra.ui.widget;

import javax.microedition.graphics.Graphics;

/**
 * Hook called by BaseView.paint after translating to the content origin.
 */
public interface DrawHandler {
  /**
   * Called during draw event
   * 
   * @param g
   *            Graphics object for drawing
   * @return true if this handler render itself, or notify caller call default
   *         renderer if false
   */
  boolean onDraw(final Graphics g);
}
