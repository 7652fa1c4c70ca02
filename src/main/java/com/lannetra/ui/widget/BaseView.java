/*
 * Base of all widgets: a rectangle that carries style state and draws the frame around a
 * subclass's content. That state is the normal and focused colors, the font, the margin, border
 * and padding insets, and the visible, focusable and selected flags. applyAttributes fills the
 * state from a Style. The size setters keep the outer width and height in step with the inner
 * content size by adding or subtracting the insets. paint fills the background, draws the border
 * and moves the Graphics origin to the content's top-left, lets an optional DrawHandler or else
 * paintContent draw, and then moves the origin back.
 */
package com.lannetra.ui.widget;

import com.lannetra.d.geom.Fonts;
import com.lannetra.d.geom.Insets;
import com.lannetra.d.geom.Rectangle;
import com.lannetra.ui.style.Style;
import javax.microedition.graphics.Font;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public abstract class BaseView extends Rectangle {
  protected boolean focusable;

  protected boolean selected;

  protected boolean visible;

  protected Image leftIcon;

  protected Image rightIcon;

  protected int gravity;

  protected int foregroundColor = 0xff000000;

  protected int focusedForegroundColor = 0xff000000;

  protected Font font = Fonts.fontSmall;

  private String id;

  private int baseline;

  /**
   * Set by validate and cleared by invalidate; within this class it is only read back through
   * isValid.
   */
  private boolean valid;

  /**
   * Size inside the padding; setContentWidth and setWidth each derive width and content width from
   * one another.
   */
  private int contentWidth;

  private int contentHeight;

  private String tag;

  private Style attributes;

  /**
   * paint skips the background fill or the border whenever the active color equals this 0xff000000
   * default, so that value acts as no color; the border and focused colors below work the same
   * way.
   */
  private int backgroundColor = 0xff000000;

  private int borderColor = 0xff000000;

  private int focusedBackgroundColor = 0xff000000;

  private int focusedBorderColor = 0xff000000;

  /**
   * Insets nest from outside in as margin, border, padding; a null one counts as zero in every sum
   * and offset.
   */
  private Insets padding;

  private Insets border;

  private Insets margin;

  private DrawHandler drawHandler;

  public BaseView() {
    super();
  }

  public BaseView(final String pTag) {
    this();
    tag = pTag;
  }

  public final boolean hasBorder() {
    return this.border != null;
  }

  /**
   * Adds the vertical totals of margin, border and padding, skipping null ones; for example totals
   * 4, 2 and 6 give 12.
   */
  public final int getBorderPaddingHeight() {
    return (margin == null ? 0 : margin.getVerticalSum())
        + (border == null ? 0 : border.getVerticalSum())
        + (padding == null ? 0 : padding.getVerticalSum());
  }

  public final int getBorderPaddingWidth() {
    return (margin == null ? 0 : margin.getHorizontalSum())
        + (border == null ? 0 : border.getHorizontalSum())
        + (padding == null ? 0 : padding
            .getHorizontalSum());
  }

  public final void setBackgroundColor(final int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * Replaces every style field from attrs; a null attrs is replaced by a Style built from the tag,
   * so the lookups below always have an object to query. Width and height are not recomputed here,
   * so sizes set earlier keep the old insets.
   */
  protected void applyAttributes(final Style attrs) {
    this.attributes = attrs;
    if (this.attributes == null) {
      this.attributes = new Style(tag, null);
    }
    id = this.attributes.getString("id", null);
    backgroundColor = this.attributes.getInt("colorBackground",
        0xff000000);
    foregroundColor = this.attributes.getInt("colorForeground",
        0xff000000);
    borderColor = this.attributes.getInt("colorBorder",
        0xff000000);
    focusedBackgroundColor = this.attributes.getInt(
        "colorFocusedBackground", 0xff000000);
    focusedForegroundColor = this.attributes.getInt(
        "colorFocusedForeground", 0xff000000);
    focusedBorderColor = this.attributes.getInt(
        "colorFocusedBorder", 0xff000000);
    padding = this.attributes.getPadding("padding", 0);
    border = this.attributes.getPadding("border", 0);
    margin = this.attributes.getPadding("margin", 0);
    gravity = this.attributes.getGravity("gravity");

    focusable = this.attributes.getBoolean("focusable");
    visible = this.attributes.getBoolean("visible");
  }

  public final void setForegroundColor(final int foregroundColor) {
    this.foregroundColor = foregroundColor;
  }

  public final void setFont(final Font font) {
    this.font = font;
  }

  public final void setFocusedForegroundColor(final int foregroundColor) {
    this.focusedForegroundColor = foregroundColor;
  }

  public final void setDrawHandler(final DrawHandler drawHandler) {
    this.drawHandler = drawHandler;
  }

  public final void setTag(final String tag) {
    this.tag = tag;
  }

  /**
   * Does nothing when invisible. Both branches run the same steps, one with the focused colors and
   * one with the normal colors: fill, step over the margin, draw the border, then step over border
   * and padding. Afterwards tx and ty equal getContentLeft and getContentTop; for example a left
   * margin of 2, border of 1 and padding of 3 give tx 6.
   */
  public void paint(final Graphics g) {
    if (!visible) {
      return;
    }
    // Offset of the content from the view origin
    int tx = 0, ty = 0;

    // Selected views paint with the focused colors, others with the normal ones.
    if (selected) {
      // The fill covers the whole outer width and height, margin included, and comes before the
      // border so the border stays on top.
      if (focusedBackgroundColor != 0xff000000) {
        g.setColor(focusedBackgroundColor);
        g.fillRect(0, 0, width, height);
      }
      // translate to border top-left point
      if (margin != null) {
        ty += margin.top;
        tx += margin.left;
      }

      // if we have border
      if (border != null) {
        if (focusedBorderColor != 0xff000000) {
          g.setColor(focusedBorderColor);
          if (padding == null) {
            // Thickness comes from border.left only; ring i is drawn i pixels further out and 2i
            // larger, so border.left 2 draws rings at offsets 0 and -1.
            for (int i = 0; i < border.left; ++i) {
              g.drawRect(tx - i, ty - i, contentWidth + (i << 1),
                  contentHeight + (i << 1));
            }
          } else {

            // With padding the rings enclose it too: content width 50 with a horizontal padding
            // total of 6 gives an inner ring 56 wide.
            for (int i = 0; i < border.left; ++i) {
              g.drawRect(tx - i, ty - i, contentWidth + (i << 1) + padding
                  .getHorizontalSum(), contentHeight + (i << 1) + padding
                  .getVerticalSum());
            }
          }
        }
        // translate content top-left point
        tx += border.left;
        ty += border.top;
      }

      // if we have padding
      if (padding != null) {
        tx += padding.left;
        ty += padding.top;
      }

    } else {

      if (backgroundColor != 0xff000000) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
      }
      // translate to border top-left point
      if (margin != null) {
        ty += margin.top;
        tx += margin.left;
      }

      // if we have border
      if (border != null) {
        if (borderColor != 0xff000000) {
          g.setColor(borderColor);
          if (padding == null) {
            for (int i = 0; i < border.left; ++i) {
              g.drawRect(tx - i, ty - i, contentWidth + (i << 1),
                  contentHeight + (i << 1));
            }
          } else {
            for (int i = 0; i < border.left; ++i) {
              g.drawRect(tx - i, ty - i, contentWidth + (i << 1) + padding
                  .getHorizontalSum(), contentHeight + (i << 1) + padding
                  .getVerticalSum());
            }
          }
        }
        // translate content top-left point
        tx += border.left;
        ty += border.top;
      }

      // if we have padding
      if (padding != null) {
        tx += padding.left;
        ty += padding.top;
      }
    }

    // The finally block undoes the translation on every exit, including the early return after the
    // handler and any exception, so the caller's origin is restored.
    try {
      // If content has position shifted...
      if (tx != 0 || ty != 0) {
        g.translate(tx, ty);
      }
      // Do user drawing
      if (drawHandler != null) {
        // A handler returning true replaces paintContent; false lets the subclass draw after it.
        if (drawHandler.onDraw(g)) {
          return;
        }
      }

      paintContent(g);

    } finally {
      // Revert transform
      if (tx != 0 || ty != 0) {
        g.translate(-tx, -ty);
      }
    }
  }

  public final void setSelected(final boolean selected) {
    this.selected = selected;
  }

  public final void setId(final String id) {
    this.id = id;
  }

  public final void setFocusable(final boolean focusable) {
    this.focusable = focusable;
  }

  public final String getTag() {
    return tag;
  }

  public final void setVisible(final boolean visible) {
    this.visible = visible;
  }

  public final String getId() {
    return id;
  }

  public final boolean isSelected() {
    return selected;
  }

  public final void validate() {
    this.valid = true;
  }

  public final void setFocusedBackgroundColor(final int backgroundColor) {
    this.focusedBackgroundColor = backgroundColor;
  }

  public void invalidate() {
    this.valid = false;
  }

  public final void setBorderColor(final int borderColor) {
    this.borderColor = borderColor;
  }

  @Override
  public final boolean contains(final int cx, final int cy) {
    // Tests a point in the view's own coordinates, from 0 inclusive to width and height exclusive,
    // without using the rectangle's position.
    return cx >= 0 && cy >= 0 && cx < width && cy < height;
  }

  public final void setFocusedBorderColor(final int focusedBorderColor) {
    this.focusedBorderColor = focusedBorderColor;
  }

  public final boolean isValid() {
    return valid;
  }

  public final void setGravity(final int gravity) {
    this.gravity = gravity;
  }

  public final boolean isFocusable() {
    return focusable;
  }

  public final int getForegroundColor() {
    return foregroundColor;
  }

  public final void setBaseline(final int baseline) {
    this.baseline = baseline;
  }

  public final int getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Derives the outer width by adding the insets: content width 40 with a horizontal inset total
   * of 12 gives width 52.
   */
  public final void setContentWidth(final int contentWidth) {
    this.contentWidth = contentWidth;
    this.width = this.contentWidth + this.getBorderPaddingWidth();
  }

  @Override
  public int getWidth() {
    return this.width;
  }

  public final void setContentHeight(final int contentHeight) {
    this.contentHeight = contentHeight;
    this.height = this.contentHeight + this.getBorderPaddingHeight();
  }

  @Override
  public int getHeight() {
    return this.height;
  }

  /**
   * Inverse of setContentWidth: width 52 with the same insets leaves content width 40; a width
   * below the inset total gives a negative content width.
   */
  public final void setWidth(final int width) {
    this.width = width;
    this.contentWidth = this.width - this.getBorderPaddingWidth();
  }

  public final int getFocusedForegroundColor() {
    return focusedForegroundColor;
  }

  public final void setHeight(final int height) {
    this.height = height;
    this.contentHeight = this.height - this.getBorderPaddingHeight();
  }

  public final int getFocusedBackgroundColor() {
    return focusedBackgroundColor;
  }

  public final int getBorderColor() {
    return borderColor;
  }

  public final int getFocusedBorderColor() {
    return focusedBorderColor;
  }

  public final Font getFont() {
    return font;
  }

  public final int getGravity() {
    return gravity;
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("[tag:").append(tag);
    sb.append(",id=").append(id).append("]");
    // Appends tag and id to the Rectangle's own text; a null tag or id shows as the text null.
    return super.toString() + sb.toString();
  }

  public final boolean isVisible() {
    return visible;
  }

  public final int getBaseline() {
    return baseline;
  }

  public final Style getAttributes() {
    return attributes;
  }

  protected abstract void paintContent(final Graphics g);

  public final int getContentWidth() {
    return contentWidth;
  }

  public final int getContentHeight() {
    return contentHeight;
  }

  public final int getContentTop() {
    return (margin == null ? 0 : margin.top) + (border == null ? 0 : border.top)
        + (padding == null ? 0 : padding.top);
  }

  public final int getContentLeft() {
    return (margin == null ? 0 : margin.left)
        + (border == null ? 0 : border.left)
        + (padding == null ? 0 : padding.left);
  }

  /**
   * Only stores the insets; width and height keep the values derived from the old border until a
   * size setter runs again.
   */
  public final void setBorder(final Insets border) {
    this.border = border;
  }
}
