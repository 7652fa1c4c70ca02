package com.lannetra.ui.widget;

import com.lannetra.d.entity.Position;

/** Strategy interface for {@link ScrollView}'s touch handling and
    scroll animation. */
public interface ScrollHandler {

  /** Give the handler the view it steers and its scrollbar widget. */
  void attach(ScrollView target, Scrollbar scrollbar);

  /** Drive one frame: settle the bounce-back / coast animation. */
  void update();

  /** Route a pointer event. Returns true if consumed. */
  boolean onTouch(Position pos);

  /** True if the pointer landed on the scrollbar widget. */
  boolean hitTest(Position pos);

  /** Clear the offset, velocity and pending scroll state. */
  void reset();

  /**
   * After detach, TouchScroller ignores touches and frames until attach is called again.
   */
  void detach();

  /**
   * True between attach and detach.
   */
  boolean isAttached();
}
