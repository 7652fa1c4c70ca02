/*
 * Container view that keeps an ordered Vector of child views and one selected index, where -1
 * means none. Key events move the selection to the nearest focusable child through stepSelection,
 * and moveSelection then deactivates the old child and activates the new one. Deactivating the
 * group saves the selected index, and activating it restores that index. Fill-parent size queries
 * go to the parent listener set by setContainer, or to the screen size when there is none.
 */
package com.lannetra.ui.widget;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.Entity;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

import java.util.Enumeration;
import java.util.Vector;

public abstract class ViewGroup extends BaseView2 implements Measurable {
  private Vector children = new Vector();
  private Measurable listener;
  private int lastSelectedIndex = 0;
  private int selectedIndex = -1;

  protected ViewGroup(final ResourceRegistry pool, final String tag,
      final Style attrs) {
    super(pool, tag, attrs);
  }

  public abstract void clearRendering();

  @Override
  public void refresh() {
    // positionView is called on each non-null child and its result is ignored.
    if (children.size() > 0) {
      for (Enumeration e = children.elements(); e.hasMoreElements();) {
        final BaseView2 child = (BaseView2) e.nextElement();
        if (child != null) {
          positionView(child);
        }
      }
    }
  }

  public void clearChildren() {
    children.removeAllElements();
    selectedIndex = -1;
    invalidate();
  }

  public abstract boolean positionView(final BaseView2 child);

  /**
   * Codes 1 and 2 step the selection back and codes 5 and 6 step it forward, only when
   * event.isIdle(). Code 8 is forwarded to the selected child, and only that case can return true.
   */
  @Override
  public boolean dispatchKey(final BaseView2 source, final Entity event) {
    switch (event.getY()) {
    case 1:
    case 2: {
      final BaseView2 element = getSelectedChild();
      if (event.isIdle() && selectPrevious()) {
        switchSelection(element, getSelectedChild());
      }
      break;
    }

    case 5:
    case 6: {
      final BaseView2 element = getSelectedChild();
      if (event.isIdle() && selectNext()) {
        switchSelection(element, getSelectedChild());
      }
      break;
    }

    case 8: {
      final BaseView2 element = getSelectedChild();
      return element != null && element.dispatchKey(element, event);
    }

    default:
      break;
    }
    return false;
  }

  public boolean selectNext() {
    return stepSelection(1);
  }

  public boolean selectPrevious() {
    return stepSelection(-1);
  }

  // -2: wrap content, -1: fill parent, otherwise a fixed size
  @Override
  public int getValidWidth() {
    // A fill-parent width with no parent listener uses the game loop's screen width; a fixed width
    // is returned unchanged.
    if (state.width == -2) {
      return getContentWidth();
    }
    if (state.width == -1) {
      return (listener != null) ? listener.getValidWidth() : PlatformApp.getGameLoop()
        .getScreenWidth();
    }
    return state.width;
  }

  @Override
  public final void setContainer(final ViewGroup container) {
    super.setContainer(container);
    // The container also becomes the listener for fill-parent sizes; setParentListener can replace
    // it afterwards.
    listener = container;
  }

  public final void setParentListener(final Measurable listener) {
    this.listener = listener;
  }

  protected final void switchSelection(final BaseView2 oldtLine,
      final BaseView2 newLine) {
    // newLine must be non-null because it is activated without a check. Both indices are updated
    // so a later activate restores this child.
    if (oldtLine == newLine) {
      return;
    }
    if (oldtLine != null) {
      oldtLine.deactivate();
    }
    newLine.activate();
    selectedIndex = indexOfChild(newLine);
    lastSelectedIndex = selectedIndex;
  }

  @Override
  public final void activate() {
    super.activate();
    this.selectedIndex = this.lastSelectedIndex;
    final BaseView2 element = this.getSelectedChild();
    if (element != null) {
      element.activate();
    }
  }

  public final int getChildCount() {
    return children.size();
  }

  public final Enumeration getChildren() {
    return children.elements();
  }

  public final BaseView2 getSelectedChild() {
    return this.getChildAt(selectedIndex);
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  public int selectChild(final BaseView2 child) {
    if (child != null) {
      return selectIndex(indexOfChild(child));
    }
    return selectedIndex;
  }

  /**
   * Depth-first search: this group first, then each child in order, descending into child groups;
   * the first match wins, and a null id gives null.
   */
  public final BaseView2 findById(final String id) {
    if (id != null) {
      if (id.equals(getId())) {
        return this;
      }
      for (Enumeration e = children.elements(); e.hasMoreElements();) {
        final BaseView2 v = (BaseView2) e.nextElement();
        if (id.equals(v.getId())) {
          return v;
        }
        if (v instanceof ViewGroup) {
          final BaseView2 found = 
            ((ViewGroup) v).findById(id);
          if (found != null) {
            return found;
          }
        }
      }
    }
    return null;
  }

  /**
   * Only switches activation; the caller sets selectedIndex itself. An index out of range on
   * either side counts as no view, and the old view is not deactivated when it is the new one.
   */
  protected final int moveSelection(final int oldIndex,
      final int newIndex) {
    if (children.isEmpty()) {
      return oldIndex;
    }

    final BaseView2 oldSelectedLine = 
      ((oldIndex >= 0) && (oldIndex < children.size())) ? (BaseView2) children
          .elementAt(oldIndex) : null;

    final BaseView2 newSelectedLine = 
      ((newIndex >= 0) && (newIndex < children.size())) ? (BaseView2) children
          .elementAt(newIndex) : null;

    if ((oldSelectedLine != null) && (oldSelectedLine != newSelectedLine)) {
      oldSelectedLine.deactivate();
    }
    if (newSelectedLine != null) {
      newSelectedLine.activate();
    }

    return newIndex;
  }

  /**
   * A child already present (by equals) is not added again and keeps its container.
   */
  public final void addChild(final BaseView2 child) {
    if (!children.contains(child)) {
      children.addElement(child);
      child.setContainer(this);
    }
  }

  public final void removeChild(final BaseView2 child) {
    // The selection follows its child: a removed selected child is deactivated and leaves none
    // selected, and one removed before it moves the index down.
    final int index = children.indexOf(child);
    if (index != -1 && index == selectedIndex) {
      child.deactivate();
      selectedIndex = -1;
    } else if (index != -1 && index < selectedIndex) {
      selectedIndex--;
    }
    children.removeElement(child);
  }

  public final int indexOfChild(final BaseView2 child) {
    return children.indexOf(child);
  }

  public final boolean containsChild(final BaseView2 child) {
    return children.contains(child);
  }

  @Override
  public int getValidHeight() {
    if (state.height == -2) {
      return getContentHeight();
    }
    if (state.height == -1) {
      return (listener != null) ? listener.getValidHeight() : PlatformApp.getGameLoop()
        .getScreenHeight();
    }
    return state.height;
  }

  /**
   * If the child handles the action itself, the selection stays unchanged and true is returned;
   * otherwise the child becomes selected and false is returned.
   */
  protected final boolean requestChildFocus(final BaseView2 child) {
    if (child != null) {
      if (child.performAction()) {
        return true;
      }
      switchSelection(this.getSelectedChild(), child);
    }
    return false;
  }

  @Override
  public void deactivate() {
    super.deactivate();
    final BaseView2 element = getSelectedChild();
    if (element != null) {
      element.deactivate();
    }
    // Saved before clearing so activate can restore it; a second deactivate in a row saves -1.
    lastSelectedIndex = selectedIndex;
    selectedIndex = -1;
  }

  public final BaseView2 getChildAt(final int index) {
    return ((index >= 0 && index < children.size()) ? (BaseView2) children
        .elementAt(index) : null);
  }

  /**
   * An index out of range leaves the selection unchanged and returns it; otherwise moveSelection
   * switches activation and the new index is returned.
   */
  public final int selectIndex(final int index) {
    if (index >= 0 && index < children.size()) {
      final int oldIndex = selectedIndex;
      this.selectedIndex = index;

      if (oldIndex != index) {
        return moveSelection(oldIndex, selectedIndex);
      }
    }
    return selectedIndex;
  }

  /**
   * Walks from the current index in the direction of step to the first focusable child, skipping
   * the others. With selection 2, step 1, child 3 not focusable and child 4 focusable, the
   * selection moves to 4; from -1 a forward step starts at child 0. step must be nonzero because
   * dir divides by its absolute value; false leaves the selection unchanged.
   */
  public final boolean stepSelection(final int step) {
    boolean stepped = false;
    int useStep = step;

    final int dir = useStep / Math.abs(useStep);

    while (selectedIndex + useStep >= 0
        && selectedIndex + useStep < children
            .size()) {
      if (((BaseView2) children.elementAt(selectedIndex
          + useStep)).isFocusable()) {
        stepped = true;
        break;
      }
      useStep += dir;
    }

    if (stepped) {
      final int oldIndex = selectedIndex;
      selectedIndex += useStep;
      moveSelection(oldIndex, selectedIndex);
    }
    return stepped;
  }

}
