/*
 * Lets a view report the width and height its children may fill.
 */
package com.lannetra.ui.widget;

public abstract interface Measurable {
  public abstract int getValidWidth();

  public abstract int getValidHeight();
}
