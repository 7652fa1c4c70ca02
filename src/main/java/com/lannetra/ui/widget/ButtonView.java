/*
 * IconTextView with the fixed tag "Button"; the public constructor supplies that tag and passes
 * the registry and style through.
 */
package com.lannetra.ui.widget;

import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

public final class ButtonView extends IconTextView {
  public ButtonView(final ResourceRegistry pool, final Style attrs) {
    this(pool, "Button", attrs);
  }

  private ButtonView(final ResourceRegistry pool, final String tag, final Style attrs) {
    super(pool, tag, attrs);
  }
}
