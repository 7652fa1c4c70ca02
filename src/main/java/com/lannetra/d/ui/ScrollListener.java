/*
 * Declares callbacks for a scroll offset with its range, and for changes.
 */
package com.lannetra.d.ui;

public interface ScrollListener {

    public void onScroll(int offset, int range);

    public void onChange();
}
