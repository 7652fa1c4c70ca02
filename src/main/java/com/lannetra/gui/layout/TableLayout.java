package com.lannetra.gui.layout;

import com.lannetra.d.ui.Widget;
import com.lannetra.ks.core.layout.Alignment;
import com.lannetra.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lays out its components in a table.
 */

public class TableLayout implements LayoutItem {
  static {
    Logger.getLogger("TableLayout");
  }

  /**
   * Keyed by Integer index 0..rows*columns-1; loops go up to cells.size() and so assume the keys
   * are contiguous from 0.
   */
  protected Hashtable cells = new Hashtable();
  // --------------------------------------------------------------------- Fields  
  protected int columns;
  protected int gap, maxWidth, maxHeight;
  int extentWidth, extentHeight;
  int x;
  protected int cellIndex;
  private int rows;
  int y, width, height;

  /**
   * Grid neighbours linked by placeCell; parent is the layout that holds this cell.
   */
  TableLayout up, down, parent;
  Widget widget;
  private int spacing;
  private TableLayout left, right;
  /**
   * Cleared whenever a size changes so relayout can run again.
   */
  private boolean laidOut;

  /**
   * Default constructor can only be used by internal subclasses
   */
  protected TableLayout() {
    columns = 1;
    rows = 1;
  }

  /**
   * Creates e new new GridLayout with one row and the specified number of columns.
   *
   * @param columns number of columns in the grid layout
   */
  public TableLayout(int columns) {
    this(1, columns, 0, 0);
  }

  /**
   * Creates e new new GridLayout with the specified total of rows and columns.
   *
   * @param rows total number of rows in the grid layout
   * @param cols total number of columns in the grid layout
   */
  public TableLayout(int rows, int cols) {
    this(rows, cols, 0, 0);
  }

  /**
   * Creates e new new GridLayout with the specified dimension.
   *
   * @param columns the numbers of columns for the new layout
   * @param rows    the number of rows for the new layout
   * @param width   the width (in pixel) of this layout
   * @param height  the height (in pixel) of this layout
   */
  public TableLayout(int rows, int columns, int width, int height) {
    // Zero would make the index / columns in placeCell divide by zero.
    if (rows == 0 || columns == 0) {
      throw new IllegalArgumentException("neither rows nor cols can be zero");
    }
    this.rows = rows;
    this.columns = columns;
    setSize(width, height);
  }

  /**
   * Shifts every cell to the right by the change so the row stays packed; a width going from 40 to
   * 55 moves them 15 right.
   */
  private void propagateWidth(int newWidth) {
    int diffW = newWidth - width;
    width = newWidth;
    laidOut = false;
    if (diffW != 0) {
      for (TableLayout copy = right; copy != null; copy = copy.right) {
        copy.x += diffW;
      }
    }
  }

  /**
   * Same as propagateWidth, moving the cells below.
   */
  private void propagateHeight(int newHeight) {
    int diffH = newHeight - height;
    height = newHeight;
    laidOut = false;
    if (diffH != 0) {
      for (TableLayout copy = down; copy != null; copy = copy.down) {
        copy.y += diffH;
      }
    }
  }

  /**
   * Only grows, to the widest cell above in the same column; returns whether it grew.
   */
  private boolean equalizeWidth() {
    TableLayout copy = up;
    boolean updated = false;
    for (; copy != null; copy = copy.up) {
      if (width < copy.width) {
        width = copy.width;
        updated = true;
      }
    }
    return updated;
  }

  private boolean equalizeHeight() {
    TableLayout copy = left;
    boolean updated = false;
    for (; copy != null; copy = copy.left) {
      if (height < copy.height) {
        height = copy.height;
        updated = true;
      }
    }
    return updated;
  }

  /**
   * Raises shorter cells in this row to this height; parent must be set when any were raised.
   */
  private void syncRowHeights() {
    int count = 0;
    TableLayout copy = left;
    for (; copy != null; copy = copy.left) {
      if (copy.height < height) {
        copy.propagateHeight(height);
        count++;
      }
    }
    copy = right;
    for (; copy != null; copy = copy.right) {
      if (copy.height < height) {
        copy.propagateHeight(height);
        count++;
      }
    }
    // A finished parent is marked dirty up to the root so it lays out again.
    if (count > 0 && parent.laidOut) {
      parent.invalidateAncestors();
    }
  }

  private void syncColumnWidths() {
    int count = 0;
    TableLayout copy = up;
    for (; copy != null; copy = copy.up) {
      if (copy.width < width) {
        copy.propagateWidth(width);
        count++;
      }
    }
    copy = down;
    for (; copy != null; copy = copy.down) {
      if (copy.width < width) {
        copy.propagateWidth(width);
        count++;
      }
    }
    if (count > 0 && parent.laidOut) {
      parent.invalidateAncestors();
    }
  }

  private void invalidateAncestors() {
    TableLayout copy = this;
    do {
      copy.laidOut = false;
      copy = copy.parent;
    } while (copy != null);
  }

  @Override
  public final int getCellCount() {
    int count = 0;
    if (!cells.isEmpty()) {
      for (int i = 0; i < cells.size(); i++) {
        count += ((LayoutItem) cells.get(new Integer(i))).getCellCount();
      }
    } else {
      count = rows * columns;
    }
    return count;

  }

  // --------------------------------------------------------------------- Layout api

  /**
   * Sets the x position of the layout.
   *
   * @param x x position of the layout.
   */
  @Override
  public final void setX(int x) {
    this.x = x;
  }

  /**
   * Sets the dimension of this layout.
   *
   * @param width  the width (in pixel) of this layout
   * @param height the height (in pixel) of this layout
   */
  public void setSize(int width, int height) {
    setBounds(0, 0, width, height);
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    // Clearing first drops all old cells; a 2x3 table then gets six fresh empty cells, indices
    // 0..5.
    reset();
    this.x = x;
    this.y = y;
    this.extentWidth = width;
    this.extentHeight = height;
    for (int i = 0; i < (rows * columns); i++) {
      putCell(i, new TableLayout());
    }
  }

  /**
   * Puts the given layout at the specified index
   *
   * @param index the index for putting the layout
   * @param cell  the layout to put at the given index.
   */
  public void putCell(int index, TableLayout cell) {
    // A replacement takes over the old cell's links and widget; a new index is linked only by
    // placeCell.
    TableLayout old = (TableLayout) cells.get(new Integer(index));
    if (old != null) {
      cell.up = old.up;
      cell.down = old.down;
      cell.left = old.left;
      cell.right = old.right;
      cell.parent = this;
      cell.widget = old.widget;
      laidOut = false;
    }
    cells.put(new Integer(index), cell);
    placeCell(cell, index);
  }

  protected final void positionNext(LayoutItem newComp) {
    LayoutItem prevComp = (LayoutItem) cells.get(new Integer(cellIndex - 1));
    if (prevComp != null && newComp != null) {
      // if last component added is at the end of the current row ( i.e
      // cellIndex % columns == 0) ,then increment the current row
      if (cellIndex % columns == 0) {
        newComp.setX(parent == null ? 0 : parent.x);
        int prevY = prevComp.getY();
        newComp.setY(prevY + prevComp.getHeight() + (parent == null ? 0 : parent.gap));
      }
    }
  }

  /**
   * Associates target component as the parent of this one.
   *
   * @param parent parent to set
   */
  public final void setParent(TableLayout parent) {
    this.parent = parent;
  }

  protected void placeCell(TableLayout comp, int index) {
    int row, col, otherIndex;
    TableLayout that;
    if (comp != null) {
      comp.parent = this;
      if (index == 0) {
        // the very first item starts at the origin of this layout
        comp.x = this.x;
        comp.y = this.y;
      } else {
        // With 3 columns, index 7 is row 2, col 1; up is 4, down 10, left 6, right 8.
        row = index / columns;
        col = index % columns;
        if (row != 0) {
          // There should exist an upper cell.
          otherIndex = ((row - 1) * columns) + col;
          that = (TableLayout) cells.get(new Integer(otherIndex));
          comp.up = that;
          if (that != null) {
            that.down = comp;
            comp.setY(that.y + that.height + (parent == null ? 0 : parent.gap));
          }
          // and a bottom cell
          otherIndex = ((row + 1) * columns) + col;
          that = (TableLayout) cells.get(new Integer(otherIndex));
          comp.down = that;
          if (that != null) {
            that.up = comp;
            // Push the lower cell down if it would overlap this one.
            if (that.y <= comp.y) {
              that.setY(comp.y + comp.height + (parent == null ? 0 : parent.gap));
            }
          }
        } else {
          comp.x = this.x;
          comp.y = this.y;
        }
        if (col != 0) {
          // there should exist a left component
          otherIndex = index - 1;
          that = (TableLayout) cells.get(new Integer(otherIndex));
          comp.left = that;
          if (that != null) {
            that.right = comp;
            // spacing separates columns and gap separates rows; both are read from the parent.
            comp.x = that.x + that.width + (parent == null ? 0 : parent.spacing);
          }
          // and maybe a right component
          if ((col + 1) < columns) {
            otherIndex = index + 1;
            that = (TableLayout) cells.get(new Integer(otherIndex));
            comp.right = that;
            if (that != null) {
              that.left = comp;
              that.x = comp.x + comp.width + (parent == null ? 0 : parent.spacing);
            }
          }
        }
      }
    }
  }

  @Override
  public boolean layout(Widget widget) {
    TableLayout newCopy;
    // A finished, complete layout does not redo work.
    if (laidOut && isComplete()) {
      return true;
    }
    if (!cells.isEmpty()) {
      if (widget != null) {
        this.widget = widget;
      }
      // Returns false once every cell has been used.
      if (cellIndex >= cells.size()) {
        return false;
      }
      laidOut = true;
      newCopy = (TableLayout) cells.get(new Integer(cellIndex));
      // A complete cell is replaced by a fresh one at the same index and cellIndex advances;
      // otherwise the widget goes to the existing cell.
      if (newCopy != null && newCopy.isComplete()) {
        newCopy = null;
      }
      if (newCopy == null) {
        newCopy = new TableLayout();
        cells.put( new Integer( cellIndex ), newCopy );
        placeCell(newCopy, cellIndex);
        positionNext(newCopy);
        advanceCell();
      } else {
        placeCell(newCopy, cellIndex);
      }
      newCopy.layout(this.widget);
      LayoutItem previous = (cellIndex > 0) ? (LayoutItem) cells.get(new Integer(cellIndex - 1))
                                            : (LayoutItem) cells.get(new Integer(cellIndex));
      maxWidth = Math.max(maxWidth, previous.getWidth());
      maxHeight = Math.max(maxHeight, previous.getHeight());
      // the parent advances once all cells of this layout were used
      if (parent != null && cellIndex >= cells.size()) {
        parent.advanceCell();
      }
      try {
        extentWidth = newCopy.x + newCopy.width - this.x;
        extentHeight = newCopy.y + newCopy.height - this.y;
        width = Math.max(width, extentWidth);
        height = Math.max(height, extentHeight);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // relayout does something only once the table is complete and marked dirty.
      relayout();
      // After the precious relayout(), as all items are at their
      // definitive place, account for the entire height and width
      // of the items.
      try {
        newCopy = (cellIndex > 0) ? (TableLayout) cells.get(new Integer(cellIndex - 1))
                                  : (TableLayout) cells.get(new Integer(cellIndex));
        extentWidth = newCopy.x + newCopy.width - this.x;
        extentHeight = newCopy.y + newCopy.height - this.y;
        width = Math.max(width, extentWidth);
        height = Math.max(height, extentHeight);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      // we're degenerate
      if (widget != null && this.widget != widget) {
        this.widget = widget;
        advanceCell();
      }
      this.widget.layout();
      // This widget contains nothing.
      laidOut = true;
      // Match the column's width and the row's height before placing, so cells line up.
      equalizeWidth();
      equalizeHeight();
      if (left != null) {
        // we've a left sibling. Place at its right.
        this.x = left.x + left.width + (this.parent == null ? 0 : this.parent.spacing);
      } else if (up != null) {
        // we've an upper sibbling. Place under it.
        this.x = up.x;
      } else if (this.parent != null) {
        // place at the top left part of its parent.
        this.x = this.parent.x;
      }
      if (up != null) {
        // verticaly, we're under the topmost upper sibbling
        this.y = up.y + up.height + (this.parent == null ? 0 : this.parent.gap);
      } else if (this.parent != null) {
        // we've a parent.
        this.y = this.parent.y;
      } else if (left != null) {
        // place under our left sibling.
        this.y = left.y;
      }
      // At this point, we've hopefully updated our own x and y.
      // Let's see if we have to grow, lengthwise or heightwise
      // to accommodate our widget.
      if (width < this.widget.getWidth()) {
        propagateWidth(this.widget.getWidth());
        syncColumnWidths();
      }
      if (height < this.widget.getHeight()) {
        propagateHeight(this.widget.getHeight());
        syncRowHeights();
      }
      int targetX = this.x;
      int targetY = this.y;
      int cellWidth = this.width;
      int cellHeight = this.height;
      Widget targetWidget = this.widget;
      // Next, align our widget within our cell.
      int alignX = Alignment.computeHorizontal(cellWidth,targetWidget.getWidth(),targetWidget.getAlpha());
      int alignY = Alignment.computeVertical(cellHeight,targetWidget.getHeight(),targetWidget.getAlpha());
      targetWidget.setLocation( targetX+alignX, targetY+alignY);
      // Each laid-out leaf advances its parent by one cell.
      if (this.parent != null) {
        this.parent.advanceCell();
      }
    }
    return true;
  }

  @Override
  public final int getY() {
    return y;
  }

  @Override
  public final void setY(int y) {
    this.y = y;
  }

  /**
   * Sets this component to the specified coordinates relative to the parent component.
   *
   * @param x x-coordinate
   * @param y y-coordinate
   */

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public final int getWidth() {
    return width;
  }

  public final void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  @Override
  public final int getHeight() {
    return height;
  }

  /**
   * Sets the gap between each cell in the table.
   *
   * @param gap gap
   */
  public final void setGap(int gap) {
    this.gap = gap;
  }

  public final TableLayout getCell(int index) {
    // Checked against cells.size(), which assumes contiguous keys.
    if (index >= 0 && index < cells.size()) {
      return (TableLayout) cells.get(new Integer(index));
    } else {
      throw new IndexOutOfBoundsException("Ilegal Index:" + index);
    }
  }

  /**
   * Resets this layout, reinitializing all internal variables and removing all cells.
   */
  @Override
  public final void reset() {
    // Also drops every cell; setBounds adds fresh ones.
    width = 0;
    height = 0;
    maxWidth = 0;
    maxHeight = 0;
    cellIndex = 0;
    cells.clear();
    widget = null;
    laidOut = false;
  }

  /**
   * Resets this layout and all of its cells, keeping the cells themselves.
   */
  @Override
  public final void resetAll() {
    // Keeps the cells and their links and positions, resetting counters recursively.
    width = 0;
    height = 0;
    maxWidth = 0;
    maxHeight = 0;
    cellIndex = 0;
    if (!cells.isEmpty()) {
      for (Enumeration me = cells.elements(); me.hasMoreElements();) {
        LayoutItem li = (LayoutItem) me.nextElement();
        li.resetAll();
      }
    }
    widget = null;
    laidOut = false;
  }

  /**
   * Gets the maximum width of all cells in this layout
   *
   * @return the maximum width of all cells in this layout
   */
  public final int getMaxWidth() {
    return maxWidth;
  }

  /**
   * Gets the maximum height of all cells in this layout
   *
   * @return the maximum height of all cells in this layout
   */
  public final int getMaxHeight() {
    return maxHeight;
  }

  /**
   * Gets the number of row for this layout
   *
   * @return the number of row for this layout
   */
  public final int getRows() {
    return rows;
  }

  /**
   * Get the number of columns for this layout.
   *
   * @return the number of columns for this layout.
   */
  public final int getColumns() {
    return columns;
  }

  public final int getX() {
    return x;
  }

  /**
   * Indicates whether all the cells of this layout have been used and thereby, the layout has reached its full capacity.
   *
   * @return true if all the cells were used, false otherwise.
   */
  public boolean isComplete() {
    // A leaf is complete once cellIndex reaches rows*columns; a leaf built with the default
    // constructor holds one use.
    if (!cells.isEmpty()) {
      for (int i = 0; i < cells.size(); i++) {
        TableLayout comp;
        comp = (TableLayout) cells.get(new Integer(i));
        if (!comp.isComplete()) {
          return false;
        }
      }
      return true;
    }
    return (columns * rows) <= cellIndex;
  }

  public int advanceCell() {
    return ++cellIndex;
  }

  public final int getCellIndex() {
    return cellIndex;
  }

  protected final void relayout() {
    // Relayout the entire layout.
    if (isComplete() && !laidOut) {
      laidOut = true;
      // Rewinds to 0 and lays out every cell with null, so each keeps its own widget.
      cellIndex = 0;
      for (int i = cellIndex; i < cells.size(); i++) {
        LayoutItem comp;
        comp = (LayoutItem) cells.get(new Integer(i));
        comp.layout(null);
      }
    }
  }
}
