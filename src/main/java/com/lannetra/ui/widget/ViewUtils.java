/*
 * True only for a non-null view with both visible and focusable set.
 */
package com.lannetra.ui.widget;

public final class ViewUtils {
  public static boolean isVisibleAndFocusable(final BaseView2 view) {
    return view != null && view.visible && view.focusable;
  }
}
