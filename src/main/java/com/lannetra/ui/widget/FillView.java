/*
 * Placeholder view that draws no content and reads no extra style keys. measure sizes it to the
 * container's valid width or height when the stated size is -1 (fill parent) and uses the stated
 * value otherwise. It then marks the view valid.
 */
package com.lannetra.ui.widget;

import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;
import javax.microedition.graphics.Graphics;

public final class FillView extends BaseView2 {

  public FillView(final ResourceRegistry pool) {
    this(pool, null);
  }

  public FillView(final ResourceRegistry pool, final Style attrs) {
    this(pool, "CustomView", attrs);
  }

  private FillView(final ResourceRegistry pool, final String tag, final Style attrs) {
    super(pool, tag, attrs);
  }

  @Override
  protected final void applyAttributes2(final Style attributes) {}

  @Override
  protected final void measure(final int w, final int h) {
    if (state.width == -1) {
      setWidth(container.getValidWidth());
    }
    else {
      super.setWidth(state.width);
    }

    if (state.height == -1) {
      setHeight(container.getValidHeight());
    }
    else {
      super.setHeight(state.height);
    }
    // Every measure also marks the view valid.
    validate();
  }

  @Override
  protected final void paintContent(final Graphics g) {}

}
