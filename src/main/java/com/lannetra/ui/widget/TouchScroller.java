/*
 * Scrolls a ScrollView horizontally by touch; scroll positions run from 0 at the start down to
 * -getMaxScrollX() at the end. onTouch classifies a press as scrollbar or content, moves scrollX
 * on each drag, and hands the release to settleDrag. settleDrag applies the final position and
 * starts a fling, or on a tap tests the scrollbar arrows or passes the pointer to the items.
 * update, run once per frame, moves a bounce back into range while remaining is positive;
 * otherwise it decays a fling by friction and bounces after an idle timeout. attach must come
 * first, since onTouch and update do nothing until then.
 */
package com.lannetra.ui.widget;

import com.lannetra.d.entity.Position;
import com.lannetra.d.geom.Point2;

/** Default {@link ScrollHandler}: drags the content or the scrollbar,
    keeps scrolling with a decaying velocity after release and bounces
    back when the scroll position is past either end. */
public final class TouchScroller implements ScrollHandler {

  /** Wait 500ms after user-finish drag then retract. */
  private static long idleTimeout = 500;

  private ScrollView target;
  private Scrollbar hitTester;

  private boolean attached;

  /**
   * Pointer point at the last press; drags measure their distance from it.
   */
  private Point2 downEvent;
  private Point2 lastEvent;
  /**
   * scrollX at the moment of the press.
   */
  private int startScroll;
  /**
   * Pointer x distance since the press, clamped at release to the overscroll limit.
   */
  private double offset;
  private int lastX;
  /**
   * x change of the most recent drag event, used as the fling speed at release, with lastMoveTime
   * as its timestamp.
   */
  private int moveDelta;
  private long lastMoveTime;

  /**
   * Set when a fling starts and after each idle bounce check, for the idleTimeout test in update.
   */
  private long lastTime;
  /**
   * Pixels moved per update frame; its sign follows direction.
   */
  private double velocity;
  /**
   * Distance still to travel in a bounce. While it is positive, drags and releases are ignored and
   * update runs the bounce branch.
   */
  private long remaining;
  /**
   * Per-frame factor: a fling's velocity is multiplied by it, while a bounce's velocity grows by
   * half of it.
   */
  private double friction = 0.75;
  private double minVelocity = 0.5;
  /**
   * Sign of the motion, -1, 0 or +1; 0 means no animation is running.
   */
  private double direction = 0.0;

  /**
   * Time from which an out-of-range rest is counted; 0 means no timer. update bounces once it is
   * older than idleTimeout.
   */
  private long idleSince;
  /**
   * Set when a drag passed the overscroll limit and was ended early; later drag and release events
   * are ignored until the next press.
   */
  private boolean settled;

  /** Gesture state. The low two bits tell where the press landed
      (scrollbar or content); STATE_DRAGGED is set once the pointer moved. */
  final static byte STATE_NONE = 0;
  final static byte STATE_SCROLLBAR = 1;
  final static byte STATE_CONTENT = 2;
  final static byte STATE_DRAGGED = 4;

  /**
   * Flags of the current gesture.
   */
  private byte state = STATE_NONE;

  private boolean settleDrag(Position position) {
    // Clears any idle timer.
    idleSince = 0;

    // A running bounce leaves the release without effect.
    if (this.remaining <= 0) {
      if (downEvent != null) {
        offset = position.getX() - downEvent.x;
      }
      // Overscroll is limited to half a viewport past either end. For example, with maxScrollX 200
      // and viewport 100, startScroll + offset is kept within [-250, 50].
      if (startScroll + offset < -(target.getMaxScrollX() + target.getViewportWidth() / 2))
        offset = -(target.getMaxScrollX() + target.getViewportWidth() / 2) - startScroll;
      else if (startScroll + offset > target.getViewportWidth() / 2)
        offset = (target.getViewportWidth() / 2) - startScroll;
      if ((state & STATE_DRAGGED) == STATE_DRAGGED) {
        // Apply the final drag position.
        if (target.getMaxScrollX() > 0) {
          // The low two bits choose how the final position is applied.
          switch (state & 0x03) {
          case STATE_SCROLLBAR: {
            // map the pointer position on the scrollbar onto the scroll range.
            double pct = hitTester.getValueAt(position.getX() - target.x);
            target.setScrollX((int) (-(pct * target.getMaxScrollX())));
          }
            break;
          case STATE_CONTENT:
            target.setScrollX((int)(startScroll + offset));
            break;
          default:
            break;
          }
          target.syncScrollbar();
        }
        // Fling with the latest pointer delta if it is at most 300ms old.
        if (lastEvent != null) {
          int delta;
          if ((System.currentTimeMillis() - lastMoveTime) > 300) {
            delta = 0;
          } else {
            delta = moveDelta;
          }
          if (delta != 0) {
            // Moving the thumb right scrolls toward -maxScrollX, so a scrollbar delta is negated.
            if ((state & 0x3) == STATE_SCROLLBAR)
              delta = -delta;
            // Integer division gives +1 or -1.
            direction = delta / Math.abs(delta);
          }
          lastTime = System.currentTimeMillis();
          velocity = delta;
          friction = 0.75;
          // With remaining 0, update runs the fling branch.
          remaining = 0;
        }
        // If the view is already past an end, this replaces the fling with a bounce back.
        startBounce();
      } else {
        // Release without a drag: test the scrollbar arrows in view-local
        // coordinates, otherwise pass the pointer on to the items.
        int rx = position.getX() - this.target.x;
        int ry = position.getY() - this.target.y;
        if (hitTester != null) {
          int newPosition = this.target.getScrollX();
          boolean scrollbarButtonHit;
          // check whether the button at the top is clicked
          if (hitTester.isInTopArrow(rx, ry)) {
            // The top arrow moves one step toward 0; the bottom arrow moves one step toward
            // -maxScrollX.
            newPosition = target.getScrollSteps() + newPosition;
            scrollbarButtonHit = true;
          }
          // check whether the button at the bottom is clicked
          else if (hitTester.isInBottomArrow(rx, ry)) {
            newPosition -= target.getScrollSteps();
            scrollbarButtonHit = true;
          } else {
            scrollbarButtonHit = false;
          }
          // Past the far overscroll limit a bounce starts; past the near one only the idle timer
          // is set.
          if (newPosition < -(target.getMaxScrollX() + target.getViewportWidth() / 2)) {
            startBounce();
          } else {
            if (newPosition > target.getViewportWidth() / 2) {
              idleSince = System.currentTimeMillis();
            } else {
              if (scrollbarButtonHit) {
                this.target.setScrollX(newPosition);
                this.target.syncScrollbar();
              } else {
                // A tap outside the arrows ends the gesture and goes to the items.
                state = STATE_NONE;
                this.target.handleItemPointer(position);
              }
              idleSince = System.currentTimeMillis();
            }
          }
        } else {
          state = STATE_NONE;
          this.target.handleItemPointer(position);
        }
      }
    }
    return true;
  }

  private void startBounce() {
    // Example: maxScrollX 200 and scrollX -230 set direction +1 and remaining 30; scrollX 15 sets
    // direction -1 and remaining 15. Inside [-maxScrollX, 0] nothing changes.
    if (target.getScrollX() < -target.getMaxScrollX()) {
      direction = 1.0;
      velocity = direction;

      remaining = -target.getMaxScrollX() - target.getScrollX();
    } else if (target.getScrollX() > 0) {
      direction = -1.0;
      velocity = direction;

      remaining = target.getScrollX();
    }
  }

  @Override
  public final void reset() {
    // state and downEvent are left as they are.
    lastTime = 0;
    offset = 0;
    remaining = 0;
    direction = 0.0;
    velocity = 0.0;

    this.settled = false;
    this.idleSince = 0;
  }

  @Override
  public final void attach(ScrollView target, Scrollbar hitTester) {
    this.target = target;
    this.hitTester = hitTester;
    this.attached = true;
  }

  @Override
  public final boolean hitTest(Position position) {
    // The scrollbar is tested in coordinates relative to the view.
    int rx = position.getX() - this.target.x;
    int ry = position.getY() - this.target.y;
    return hitTester != null && hitTester.isInBar(rx, ry);
  }

  @Override
  public final void detach() {
    // target is kept; onTouch and update do nothing until attach runs again.
    this.attached = false;
  }

  @Override
  public final boolean onTouch(Position position) {
    if (!attached)
      return false;
    if (position.isPressed()) {
      // A press resets the gesture and any animation.
      this.downEvent = position.toPoint();
      if(hitTest(position)) {
        state = STATE_SCROLLBAR;
      } else
        state = STATE_CONTENT;

      this.startScroll = target.getScrollX();
      offset = 0;
      lastX=position.getX();
      remaining = 0;
      direction = 0.0;
      velocity = 0.0;
      settled =  false;
      // Content presses also reach the view; scrollbar presses do not.
      if (state != STATE_SCROLLBAR)
        this.target.dispatchPointer(position);
      return true;
    }
    else if (position.isDragged()) {
      if (settled)
        return true;

      if (this.remaining <= 0) {
        if (this.downEvent != null) {

          int diff = position.getX() - this.downEvent.x;
          // Without a scroll range, the drag only stops any animation.
          if(target.getMaxScrollX()>0) {
            int tmpPos = target.getScrollX();

            switch (state & 0x3) {
            case STATE_SCROLLBAR:
              tmpPos = (int)-(hitTester.getValueAt(position.getX() - target.x) * target.getMaxScrollX());
              break;
            case STATE_CONTENT:
              tmpPos = startScroll + diff;
              break;
            default:
              break;
            }
            // Dragging past the overscroll limit ends the gesture at once as if released, and
            // settled blocks the rest of it.
            if (tmpPos < -(target.getMaxScrollX() + target.getViewportWidth() / 2)) {
              target.getMaxScrollX();
              startBounce();
              settleDrag(position);
              settled = true;
              return true;
            } else if (tmpPos > target.getViewportWidth() / 2) {
              startBounce();
              settleDrag(position);
              settled =  true;
              return true;
            }
            else {
              int currentX = position.getX();
              // Kept for the fling at release.
              moveDelta = currentX - lastX;
              lastMoveTime=System.currentTimeMillis();
              lastX=currentX;

              // Inside the overscroll zone, the idle timer lets a bounce start if the pointer
              // rests.
              if (tmpPos < -target.getMaxScrollX() || tmpPos > 0) {
                idleSince = System.currentTimeMillis();
              }
              offset = diff;
              target.setScrollX(tmpPos);
              target.syncScrollbar();

              // Marks the press as a drag so release applies a fling, not a tap.
              state |= STATE_DRAGGED;
              lastEvent = position.toPoint();
              direction = 0.0;
              velocity = 0.0;
            }
          }
          else {
            direction = 0.0;
            velocity = 0.0;
          }
        }
        else {
          direction = 0.0;
          velocity = 0.0;
        }
      }
      return true;
    }
    else if (position.isReleased()) {
      if(settled)
       return true;
      else
       return settleDrag(position);
    }
    // Other event types are not consumed.
    return false;
  }

  @Override
  public final void update() {
    // Nothing moves while detached.
    if (attached) {
      if (direction != 0.0) {
        if (Math.abs(remaining) > 0) {
          // The bounce speeds up: with friction 0.75, velocity is multiplied by 1.375 per frame,
          // for example 1, 1.375, 1.89.
          velocity += velocity * friction / 2.0;
          if (velocity > 0.0) {
            // The last step is cut to what remains so the bounce lands exactly on the end.
            if (remaining - velocity > 0.0)
              remaining = (long) (remaining - velocity);
            else {
              velocity = remaining;
              remaining = 0;
            }
          } else {
            if (remaining + velocity > 0.0)
              remaining = (long) (remaining + velocity);
            else {
              velocity = -remaining;
              remaining = 0;
            }
          }
          target.setScrollX((int) (target.getScrollX() + velocity));
          if (remaining == 0) {
            direction = 0.0;
          }
          target.syncScrollbar();
        } else {
          // The fling slows by friction each frame (for example 20, 15, 11.25) but still moves at
          // least one pixel in its direction.
          velocity *= friction;
          target.setScrollX((int) (target.getScrollX()
              + (Math.abs(velocity) < 1.0 ? (direction * 1.0)
                  : velocity)));

          // A fling is stopped at the overscroll limit and turned into a bounce.
          if (target.getScrollX() < -(target.getMaxScrollX() + target.getViewportWidth() / 2)) {
            target.setScrollX(-(target.getMaxScrollX() + target.getViewportWidth() / 2));
            startBounce();
          } else if (target.getScrollX() > target.getViewportWidth() / 2) {
            target.setScrollX(target.getViewportWidth() / 2);
            startBounce();
          }
          target.syncScrollbar();

          // Below minVelocity the fling ends, bouncing back if it stopped out of range.
          if (Math.abs(velocity) < minVelocity) {
            direction = 0.0;
            startBounce();
          } else {
            // Every idleTimeout during a fling, an out-of-range position starts a bounce.
            if (System.currentTimeMillis() - lastTime > idleTimeout) {
              lastTime = System.currentTimeMillis();
              startBounce();
            }
          }
        }
      } else if ((idleSince > 0)
          && ((System.currentTimeMillis() - idleSince) > idleTimeout)) {
        idleSince = 0;
        startBounce();
      }
    }
  }

  @Override
  public final boolean isAttached() {
    return attached;
  }

}
