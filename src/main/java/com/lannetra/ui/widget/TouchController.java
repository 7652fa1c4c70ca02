package com.lannetra.ui.widget;

import com.lannetra.d.entity.Position;

/** Touch-scrolling controller for a ScrollView and its Scrollbar.
 *
 * <p>Forwards every call to a {@link ScrollHandler}:
 * {@link FlingScroller} for type 1, {@link TouchScroller} otherwise. */
public final class TouchController {

  /**
   * Chosen once in the constructor; every method below only forwards to it.
   */
  private ScrollHandler delegate;

  /**
   * Only type 1 selects FlingScroller; every other value, including 0 and negatives, gets
   * TouchScroller.
   */
  public TouchController(int type) {
    if(type==1) {
      this.delegate=new FlingScroller();
    }
    else {
      this.delegate=new TouchScroller();
    }
    
  }
  
  /** Reset internal touch/velocity state. */
  final void reset() {
    delegate.reset();
  }

  /** Attach to target and bind the scrollbar hit-testing surface. */
  public final void attach(ScrollView target, Scrollbar hitTester) {
    this.delegate.attach(target, hitTester);
  }

  /** Hit-test the view's scrollbar. */
  public final boolean hitTest(Position pos) {
    return delegate.hitTest(pos);
  }

  /** Detach from target. */
  public final void detach() {
    delegate.detach();
  }

  /** Process a pointer event. Returns true if consumed. */
  public final boolean onTouch(Position pos) {
    return this.delegate.onTouch(pos);
  }

  /** Animate (bounce-back / coast) once per frame while attached. */
  public final void update() {
    this.delegate.update();
  }

  /** True while attached to a ScrollView. */
  public final boolean isAttached() {
    return delegate.isAttached();
  }

}
