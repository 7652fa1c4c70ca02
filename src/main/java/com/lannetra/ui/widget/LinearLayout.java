/*
 * Lays out child views one after another along one axis. positionView places a child at the
 * current baseline, which serves as the running offset, and remeasures it against this layout's
 * valid size. It then moves the baseline past the child, tracks the largest child width and
 * height, and resizes the layout. rebuildLayout resets the offsets and replays positionView for
 * each child in index order; measure, refresh and paintContent (when a child is not valid) call
 * it. getValidWidth and getValidHeight resolve the -1 and -2 size values to the container's size
 * or the screen size.
 */
package com.lannetra.ui.widget;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.geom.Rectangle;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

import java.util.Vector;

/** Stacks its children vertically (orientation 1) or horizontally.
 * Size values: -1 fills the parent, -2 wraps the content. */
public class LinearLayout extends ViewGroup {

  /**
   * Read from "orientation" in applyAttributes2, default 1.
   */
  private int orientation;

  /**
   * Created in applyAttributes2 and emptied by clearRendering.
   */
  private Vector childList;

  /**
   * Widest and tallest child seen since the last rebuildLayout.
   */
  private int maxWidth;

  private int maxHeight;

  /**
   * End of the last child placed vertically; getHeight uses it to fill a zero wrap height.
   */
  private int stackedHeight;

  /**
   * End of the last child placed horizontally.
   */
  private int stackedWidth;

  public LinearLayout(final ResourceRegistry aRegistry, final Style s) {
    this(aRegistry, "LinearLayout", s);
  }

  public LinearLayout(final ResourceRegistry aRegistry, final String name,
      final Style s) {
    super(aRegistry, name, s);
  }

  /**
   * Clears the accumulated sizes and places every child again in index order through positionView.
   */
  private void rebuildLayout() {
    // positionView reads the baseline as the next child's offset, so it must be 0 before the first
    // child.
    setBaseline(0);
    maxWidth = 0;
    maxHeight = 0;
    stackedWidth = 0;
    final int childCount = super.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final BaseView2 child = super.getChildAt(i);
      positionView(child);
    }
  }

  @Override
  public void clearRendering() {
    // Only childList is emptied; the children and their positions stay.
    childList.removeAllElements();
  }

  public final int getOrientation() {
    return orientation;
  }

  @Override
  public final void refresh() {
    super.refresh();
    // Children are placed again after the base refresh.
    rebuildLayout();
  }

  public final int getStackedHeight() {
    return stackedHeight;
  }

  public final int getStackedWidth() {
    return stackedWidth;
  }

  @Override
  public int getValidWidth() {
    // A fixed size is returned as is; -1 and -2 both resolve to the container's width, or the
    // screen width with no container. Example: -2 inside a 240-wide container gives 240.
    if (state.width != -1
        && state.width != -2)
      return state.width;
    if (container == null)
      return PlatformApp.getGameLoop().getScreenWidth();
    else
      return container.getWidth();
  }

  @Override
  public int getValidHeight() {
    if (state.height != -1
        && state.height != -2)
      return state.height;
    if (state != null && state.height == -2) {
      if (container == null)
        PlatformApp.getGameLoop().getScreenHeight();
      else
        container.getValidHeight();
    }
    // For both -1 and -2 the result is the container's getHeight(), or the screen height when
    // there is no container.
    if (container == null)
      return PlatformApp.getGameLoop().getScreenHeight();
    else
      return container.getHeight();
  }

  @Override
  protected void measure(int availableWidth, int availableHeight) {
    // Children are sized against getValidWidth and getValidHeight, not against the space passed
    // in.
    rebuildLayout();
    validate();
  }

  @Override
  public final boolean positionView(final BaseView2 child) {
    int childCount;
    // Orientation 1 stacks children down the y axis, anything else along x. Each child is measured
    // against this layout's getValidWidth() and getValidHeight().
    if (orientation == 1) {
      childCount = getChildCount() - 1;
      child.setContainer(this);
      if (childCount != 0) {
        super.getChildAt(childCount - 1);
        childCount++;
        super.getChildAt(childCount);
      }
      // The baseline is the sum of the heights placed so far: children 20 and 30 tall land at y 0
      // and 20, leaving the baseline at 50.
      final int y = super.getBaseline();
      final int width = getValidWidth();
      final int height = getValidHeight();
      child.setY(y);
      child.remeasure(width, height);
      maxWidth = Math.max(maxWidth, child.getWidth());
      maxHeight = Math.max(maxHeight, child.getHeight());
      stackedHeight = y + child.getHeight();
      setBaseline(stackedHeight);
      // -2 wraps to the widest child; -1 takes ViewGroup's getValidWidth rather than this class's
      // override.
      if (state.width == -2) {
        setContentWidth(maxWidth);
      } else if (state.width == -1) {
        setWidth(super.getValidWidth());
      } else {
        setWidth(state.width);
      }
      // -2 wraps to the stacked height of all children.
      if (state.height == -2) {
        setContentHeight(stackedHeight);
      } else if (state.height == -1) {
        setHeight(super.getValidHeight());
      } else {
        setHeight(state.height);
      }
    } else {
      childCount = getChildCount() - 1;
      child.setContainer(this);
      if (childCount != 0) {
        final BaseView2 prevChild = super.getChildAt(childCount - 1);
        if (prevChild != null) {
          child.setX(prevChild.x + prevChild.getHeight());
        }
        childCount++;
        final BaseView2 nextChild = super.getChildAt(childCount);
        if (nextChild != null) { // the next child exists
          nextChild.setX(child.x + child.getWidth());
        }
      }
      // Along x, the baseline is the sum of the widths placed so far.
      final int x = super.getBaseline();
      final int width = getValidWidth();
      final int height = getValidHeight();
      child.setX(x);
      child.remeasure(width, height);
      maxWidth = Math.max(maxWidth, child.getWidth());
      maxHeight = Math.max(maxHeight, child.getHeight());
      stackedWidth = x + child.getWidth();
      child.getWidth();
      setBaseline(stackedWidth);
      if (state.width == -2) {
        setContentWidth(stackedWidth);
      } else if (state.width == -1) {
        setWidth(super.getValidWidth());
      } else
        setWidth(state.width);
      // Here -2 sets the height directly to the tallest child.
      if (state.height == -2) {
        setHeight(maxHeight);
      } else if (state.height == -1) {
        setHeight(super.getValidHeight());
      } else
        setHeight(state.height);
    }
    // Always reports the child as placed.
    return true;
  }

  @Override
  protected void applyAttributes2(final Style style) {
    orientation = style.getInt("orientation", 1);
    // Gravity defaults to 20.
    super.setGravity(style.getInt("gravity", 20));
    childList = new Vector();
  }

  @Override
  protected void paintContent(final javax.microedition.graphics.Graphics g) {
    // Clips to this view; the previous clip is restored after the loop.
    final Rectangle clip = UIUtil.setClipTo(g, this);
    final int count = super.getChildCount();
    boolean placed = false;
    for (int i = 0; i < count; i++) {
      final BaseView2 child = super.getChildAt(i);
      // A child that is not valid is placed again on paint, with all the others from offset 0,
      // so it keeps its place in the stack. One pass a paint places them all.
      if (!child.isValid() && !placed) {
        rebuildLayout();
        placed = true;
      }
      // Children paint in their own coordinates, and the finally block undoes the translation even
      // when a child's paint throws.
      g.translate(child.x, child.y);
      try {
        child.paint(g);
      } finally {
        g.translate(-child.x, -child.y);
      }
    }
    UIUtil.setClipRect(g, clip);

  }

  @Override
  public final int getWidth() {
    // A zero width with wrap sizing is filled from maxWidth when first read.
    if (width == 0 && state != null
        && state.width == -2)
      setContentWidth(maxWidth);

    return width;
  }

  @Override
  public final int getHeight() {

    // Likewise, a zero wrap height is filled from stackedHeight.
    if (height == 0 && state != null
        && state.height == -2)
      setContentHeight(stackedHeight);

    return height;
  }
}
