/*
 * Package-private abstract base that only passes its tag to BaseView.
 */
package com.lannetra.ui.widget;

abstract class TaggedView extends BaseView {
  protected TaggedView(final String tag) {
    super(tag);
  }
}
