package com.lannetra.ui.widget;

/**
 * Width and height offered to children that fill their parent.
 */
public abstract interface Measurable {
  public abstract int getWidth2();

  public abstract int getHeight2();
}
