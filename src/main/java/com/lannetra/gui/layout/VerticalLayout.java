package com.lannetra.gui.layout;

import com.lannetra.d.ui.Widget;
import com.lannetra.log.Logger;

/**
 * Lays out its children vertically in one column. This is a specialized case one column layout of TableLayout.
 */
public final class VerticalLayout extends TableLayout {
  static {
    Logger.getLogger("VerticalLayout");
  }

  private boolean rowPending;

  /**
   * super(1) calls the overridden setSize while x, y and the extents are still 0, and no cells are
   * created; layout adds them.
   */
  public VerticalLayout(int width) {
    super(1);
    extentWidth = width;
  }

  @Override
  public final void setSize(int maxWidth, int maxHeight) {
    // The arguments are ignored; the current bounds are applied again.
    this.setBounds(x, y, extentWidth, extentHeight);
  }

  /**
   * Sets the maximun width and height.
   *
   * @param x            x position
   * @param y            y position
   * @param extentWidth  the width of the widget
   * @param extentHeight the height of the widget
   */
  @Override
  public final void setBounds(int x, int y, int extentWidth, int extentHeight) {
    // Unlike TableLayout.setBounds, existing cells are kept and the size is set directly.
    this.x = x;
    this.y = y;
    this.extentWidth = extentWidth;
    this.extentHeight = extentHeight;
    this.width = this.extentWidth;
    this.height = this.extentHeight;
  }

  @Override
  public final void putCell(int index, TableLayout comp) {
    // Unlike TableLayout.putCell, a replaced cell's links and widget are not carried over.
    cells.put(new Integer(index), comp);
    placeCell(comp, index);
  }

  @Override
  protected final void placeCell(TableLayout newComp, int index) {
    int row, col, otherIndex;
    TableLayout that;
    // With one column col is always 0, so only up and down links are made; x is not set here.
    newComp.setParent(this);
    if (index == 0) {
      // The first cell has no neighbours to link.
    } else {
      row = index / columns;
      col = index % columns;
      if (row != 0) {
        // this is not the first visible row, hence there should exist an
        // upper sibling
        otherIndex = ((row - 1) * columns) + col;
        that = (TableLayout) cells.get(new Integer(otherIndex));

        newComp.up = that;
        if (that != null) {
          that.down = newComp;
          newComp.setY(that.y + that.height + (parent == null ? 0 : parent.gap));
        }
        // and a bottom cell
        otherIndex = ((row + 1) * columns) + col;
        that = (TableLayout) cells.get(new Integer(otherIndex));
        newComp.down = that;
        if (that != null) {
          that.up = newComp;
          // let's see if that widget is lower than we are
          if (that.y <= newComp.y) {
            that.setY(newComp.y + newComp.height + (parent == null ? 0 : parent.gap));
          }
        }
      }
    }
  }

  @Override
  public final boolean layout(Widget widget) {
    boolean newlyCreated = false;
    TableLayout comp;
    if (!cells.isEmpty()) {
      if (widget != null) {
        this.widget = widget;
      }
      comp = (TableLayout) cells.get(new Integer(cellIndex));
      if (comp != null && comp.isComplete()) {
        comp = null;
      }
      if (comp == null) {
        newlyCreated = true;
        // Each new widget gets its own one-cell TableLayout at cellIndex.
        comp = new TableLayout();
        cells.put(new Integer(cellIndex), comp);
        placeCell(comp, cellIndex);
        positionNext(comp);
      }
      placeCell(comp, cellIndex);
      // The leaf's layout calls advanceCell on this layout, so the next widget goes to the next
      // index.
      comp.layout(this.widget);
      maxWidth = Math.max(maxWidth, comp.getWidth());
      maxHeight = Math.max(maxHeight, comp.getHeight());
      width = maxWidth;
      // height must reflect our size only once we're done
      // laying out a new row.
      if (newlyCreated || rowPending) {
        rowPending = false;
        height = comp.getY() + comp.getHeight();
      }
      relayout();
      try {
        extentWidth = comp.getX() + comp.getWidth() - this.x;
        extentHeight = comp.getY() + comp.getHeight() - this.y;
        width = Math.max(width, extentWidth);
        height = Math.max(height, extentHeight);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      comp = new TableLayout();
      cells.put(new Integer(cellIndex), comp);
      placeCell(comp, cellIndex);
      positionNext(comp);
      if (widget != null) {
        this.widget = widget;
      }
      comp.layout(this.widget);
      try {
        extentWidth = comp.getX() + comp.getWidth() - this.x;
        extentHeight = comp.getY() + comp.getHeight() - this.y;
        width = Math.max(width, extentWidth);
        height = Math.max(height, extentHeight);
      } catch (Exception e) {
        e.printStackTrace();
      }
      relayout();
      try {
        comp = (cellIndex > 0) ? (TableLayout) cells.get(new Integer(cellIndex - 1))
                               : (TableLayout) cells.get(new Integer(cellIndex));
        extentWidth = comp.getX() + comp.getWidth() - this.x;
        extentHeight = comp.getY() + comp.getHeight() - this.y;
        width = Math.max(width, extentWidth);
        height = Math.max(height, extentHeight);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return true;
  }

  /**
   * Since this is always false, relayout never runs here and the early return in
   * TableLayout.layout never applies.
   */
  @Override
  public final boolean isComplete() {
    // A vertical layout is never complete. However, use cellIndex
    // if you want to know how many components have been used
    // with certainty.
    return false;
  }

  @Override
  public final int advanceCell() {
    // Flags that the next layout call must recompute the height.
    rowPending = true;
    return ++cellIndex;
  }
}
