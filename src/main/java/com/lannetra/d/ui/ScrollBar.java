package com.lannetra.d.ui;

import com.lannetra.d.geom.UIUtil;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * A horizontal or vertical scroll bar
 */
public final class ScrollBar extends Widget {
  /**
   * 1 means vertical and 2 horizontal; updateLayout only computes sizes for 1, so a horizontal bar
   * keeps the sizes it had before.
   */
  private int orientation;
  private int length;
  private int value;
  private int maxValue;
  private int barSize;
  private int barWidth;
  private int innerHeight;
  private int trackLength;

  private int thumbOffsetX;
  private int thumbOffsetY;
  private Image topImage;
  private Image bottomImage;
  private Image centerImage;
  private Image fillImage;
  private boolean useImages;

  /**
   * Each size helper gives 0 for a missing image, so the layout sums below can add them without
   * null checks.
   */
  private int topImageSize() {
    return topImage == null ? 0 : topImage.getHeight();
  }

  private int bottomImageSize() {
    return bottomImage == null ? 0 : bottomImage.getHeight();
  }

  private int centerImageSize() {
    return centerImage == null ? 0 : centerImage.getHeight();
  }

  private int fillImageSize() {
    return fillImage == null ? 0 : fillImage.getHeight();
  }

  /**
   * Constructs a new scroll bar.
   *
   * @param orientation 1 for a vertical, 2 for a horizontal scroll bar
   * @param length      Length (in pixel) of the scrollbar
   */
  public ScrollBar(byte orientation, int length) {
    this.orientation = orientation;
    this.length = length;
    this.barSize = theme.getInt("scrollbar:barsize");
    theme.getInt("scrollbar:scrollstep");
    // For a vertical bar updateLayout overwrites this with a value derived from the images.
    trackLength = theme.getInt("scrollbar:barlength");
    topImage = UIUtil.loadImage("/res/ui/item/bartop");
    bottomImage = UIUtil.loadImage("/res/ui/item/barbottom");
    centerImage = UIUtil.loadImage("/res/ui/item/barcent");
    fillImage = UIUtil.loadImage("/res/ui/item/barfill");
    applyTheme("scrollbar");
    // Runs last so the sizes it derives use the margin, padding and border values in effect after
    // applyTheme.
    updateLayout();
  }

  // --------------------------------------------------------------------- overrides

  @Override
  public final void layout() {
    // nothing has to be laid out
  }

  // ---------------------------------------------------------------------- public api

  /**
   * Replaces the images used to draw the scroll bar.
   *
   * @param top          image shown at the top of the scroll bar.
   * @param bottom       image shown at the bottom of the scroll bar.
   * @param trackCenter  image tiled along the track between the top and bottom images.
   * @param barThumbnail The scroll bar thumb nail that will move as user interact.
   */
  public final void setImages(Image top, Image bottom, Image trackCenter, Image barThumbnail) {
    // Sizes are not recomputed here; call updateLayout afterwards so useImages and the track
    // length match the new images.
    this.topImage = top;
    this.bottomImage = bottom;
    this.centerImage = trackCenter;
    this.fillImage = barThumbnail;
  }

  /**
   * Sets the position and range of the scrollbar.
   *
   * @param value    the current position, must be inside [ 0, maximum ]
   * @param maximum the upper maximum of the scrollbar, 0 is taken as 100
   */
  public final void setScrollPosition(int value, int maximum) {
    this.value = value;
    // Mapping 0 to 100 keeps the division below from dividing by zero.
    this.maxValue = maximum == 0 ? 100 : maximum;

    // 1 is the vertical, 2 the horizontal orientation
    if (orientation == 1) {
      thumbOffsetX = 0;
      // The thumb offset is proportional to value/maxValue; with value 30, maximum 120 and
      // trackLength 200: 30*100*200/120 = 5000, /100 = 50 pixels.
      thumbOffsetY = ((value * 100 * trackLength) / maxValue) / 100;
    } else if (orientation == 2) {
      thumbOffsetY = 0;
      thumbOffsetX = ((value * 100 * trackLength) / maxValue) / 100;
    }
  }

  // --------------------------------------------------------------------- over rides

  @Override
  public final void paint(Graphics g) {
    // draw the border if any
    if (borderSize > 0) {
      if (pressed) {
        g.setColor(focusedBorderColor);
      } else {
        g.setColor(borderColor);
      }
      for (int i = 0; i < borderSize; i++) {
        g.drawRect(x + i, y + i, width - i, height - i);
      }
    }

    // Content origin, inset by border, margin and padding from the outer bounds.
    int y = this.y + borderSize + marginSize + paddingSize;
    int x = this.x + borderSize + marginSize;
    x += paddingSize;

    if (useImages) {
      if (topImage != null) {
        g.drawImage(topImage, x, y, 0);
      }
      if (bottomImage != null) {
        g.drawImage(bottomImage, x, y - bottomImageSize() + height, 0);
      }

      int ty = y + topImageSize();
      int th = height - topImageSize() - bottomImageSize();
      g.setClip(x, y + topImageSize(), width, th);

      // Rounds up so the track is fully covered; th 50 with a centre size of 16 gives 3 + 1 = 4
      // tiles.
      int tiles = th / centerImageSize() + (th % centerImageSize() > 0 ? 1 : 0);
      UIUtil.tileImage(g, centerImage, x, ty, tiles, 1);
      // The thumb offset is measured from the end of the top image, matching isAboveThumb and
      // ratioAt.
      g.drawImage(fillImage, x + ((width - fillImage.getWidth()) / 2), ty + thumbOffsetY, 0);
    } else {
      if (pressed) {
        g.setColor(focusedBgColor);
        g.fillRect(x, y, barWidth, innerHeight);
        g.setColor(focusedFgColor);
        if (orientation == 1) {
          g.fillRect(x + thumbOffsetX, y + thumbOffsetY, barWidth, trackLength);
        } else {
          g.fillRect(x + thumbOffsetX, y + thumbOffsetY, trackLength, innerHeight);
        }
      } else {
        g.setColor(bgColor);
        g.fillRect(x, y, barWidth, innerHeight);

        g.setColor(fgColor);
        if (orientation == 1) {
          if (fillImage != null) {
            g.drawImage(fillImage, x + thumbOffsetX, this.y + thumbOffsetY, 0);
          } else {
            g.fillRoundRect(x + thumbOffsetX, this.y + thumbOffsetY, barWidth, trackLength, 4, 4);
          }
        } else /* handles both horizontal and default */ {
          g.fillRoundRect(x + thumbOffsetX, this.y + thumbOffsetY, trackLength, innerHeight, 4, 4);
        }
      }
    }
  }

  /**
   * Indicates whether the given point is above the thumb.
   *
   * @param pntX x position
   * @param pntY y position.
   * @return true if the given point is above the thumb, false otherwise
   */
  public final boolean isAboveThumb(int pntX, int pntY) {
    boolean result = false;
    if ((pntX >= x) && (pntY >= y) && (pntX <= (x + width)) && (pntY <= (y + height))) {
      // Only y decides the side, so this and isBelowThumb suit a vertical bar; a point exactly at
      // the thumb's middle counts as both above and below.
      if (pntY <= y + topImageSize() + thumbOffsetY + barSize / 2) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Indicates whether the given point is below the thumb.
   *
   * @param pntX x position
   * @param pntY y position.
   * @return true if the given point is below the thumb, false otherwise
   */
  public final boolean isBelowThumb(int pntX, int pntY) {
    boolean result = false;
    if ((pntX >= x) && (pntY >= y) && (pntX <= (x + width)) && (pntY <= (y + height))) {
      if (pntY >= y + topImageSize() + thumbOffsetY + barSize / 2) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Computes track ratio at the given position
   *
   * @param pntY y position.
   * @return a value between 0 and 1 telling where pntY is located.
   */
  public final double ratioAt(int pntY) {
    // Not clamped: points outside the track give values below 0 or above 1.
    double trackSize = height - topImageSize() - bottomImageSize();
    return (pntY - y - topImageSize() - borderSize - marginSize - paddingSize) / trackSize;
  }

  /**
   * Update results of layout after the desired look and feel is defined. This is called by the constructor but can
   * also be called after the images were replaced.
   */
  public final void updateLayout() {
    // Image drawing needs both the centre and the fill image; top and bottom are optional.
    useImages = (centerImage != null) & (fillImage != null);

    if (orientation == 1) {
      try {
        barSize = fillImageSize();
        barWidth = Math
            .max(Math.max(Math.max(Math.max(0, topImage == null ? 0 : topImage.getWidth()), bottomImage == null ? 0 : bottomImage.getWidth()), centerImage == null ? 0 : centerImage.getWidth()), fillImage == null ? 0 : fillImage.getWidth());

        this.trackLength = barSize;
        // Margin, padding and border are added on both sides (<<1 doubles); bar 10 with 1, 2, 1
        // gives width 18.
        this.width = barWidth + ((marginSize + paddingSize + borderSize) << 1);
      } catch (Exception e) {
        barWidth = barSize;
        this.trackLength = barSize;
        this.width = barSize + ((marginSize + paddingSize + borderSize) << 1);
      }

      if (useImages) {
        // Length grows to fit both end images plus the larger of centre and fill; with top 8,
        // bottom 8, centre 6, fill 20 the minimum is 36 and trackLength becomes 36-8-8-20 = 0, so
        // the thumb cannot move.
        length = Math.max(length, topImageSize() + bottomImageSize() + Math.max(centerImageSize(), fillImageSize()));
        trackLength = length - topImageSize() - bottomImageSize() - fillImageSize();
      }
      this.height = length;
      innerHeight = this.height - ((marginSize + paddingSize + borderSize) << 1);
    }

    // Every layout change puts the thumb back at 0 of 100; callers must set the position again.
    setScrollPosition(0, 100);
  }
}
