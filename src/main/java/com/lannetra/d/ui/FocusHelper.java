/*
 * Counts a widget as focusable only when it is non-null, visible and flagged focusable.
 */
package com.lannetra.d.ui;

public final class FocusHelper {

    public static boolean isFocusable(Widget child) {
        return child != null && child.visible && child.focusable;
    }

}
