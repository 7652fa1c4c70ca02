/*
 * Holds a width and height; the Style constructor reads "width" and "height", each defaulting to
 * -1.
 */
package com.lannetra.ui.widget;

import com.lannetra.ui.style.Style;

public final class Size {
  public int width;
  public int height;

  public Size(final int pw, final int ph) {
    this.width = pw;
    this.height = ph;
  }

  public Size(final Style attrs) {
    this.width = attrs.getInt("width", -1);
    this.height = attrs.getInt("height", -1);
  }
}
