/*
 * Contract for layout nodes that place themselves and a widget, report size and cell count, and
 * reset alone or recursively.
 */
package com.lannetra.gui.layout;

import com.lannetra.d.ui.Widget;

public interface LayoutItem {
  public int getCellCount();

  public void setX(int x);

  public void setBounds(int x, int y, int extentWidth, int extentHeight);

  public boolean layout(Widget widget);

  public int getY();

  public void setY(int y);

  public int getWidth();

  public int getHeight();

  public void reset();

  public void resetAll();
}
