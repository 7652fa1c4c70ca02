/*
 * Turns vertical touch gestures on a ScrollView into scrolling, allowing overscroll of up to half
 * the viewport past either end. A press on the scrollbar starts bar mode (gestureState 0x01),
 * where the pointer's place on the bar sets the scroll fraction. Any other press starts content
 * mode (0x02), where content follows the drag and the press also reaches the content at once. Bit
 * 0x04 marks that a drag moved the view. Release may start a fling, step an arrow or pass a tap to
 * an item. attach must come first, and update, called once per frame, runs flings and snap-backs.
 */
package com.lannetra.ui.widget;

import com.lannetra.d.entity.Position;
import com.lannetra.d.geom.Point2;

/**
 * A pixel-based view scroller.
 */
public final class FlingScroller implements ScrollHandler {

    /**
     * Hold before an idle overscroll snaps back, and the interval at which a running fling
     * rechecks its bounds.
     */
    private static long HOLD_TIME_MS = 500;

    private boolean attached;
    private ScrollView view;
    private Scrollbar scrollable;
    private double direction = 0.0;
    private double velocity;
    private long lastTime;
    private double offset;
    /**
     * Pixels left in a snap-back toward the nearest bound; while above zero, drags and releases
     * are absorbed.
     */
    private long remainingDistance;
    private double friction = 0.75;
    private double stopThreshold = 0.5;
    /**
     * Set when a drag passes the overscroll limit; the rest of that gesture is ignored until the
     * next press.
     */
    private boolean stopped;
    private byte gestureState = 0;
    private Point2 downEvent;
    private Point2 lastEvent;
    private int startOffset;
    private int lastY;
    private long lastMoveTime;
    private int lastDelta;
    /**
     * Time the view was left at rest, possibly out of bounds; 0 means no hold is pending.
     */
    private long idleSince = 0;

    /**
     * Handles the end of a gesture, and is also called from onTouch when a drag overruns the
     * limit; it always returns true.
     */
    private boolean settleDrag(Position e) {
        idleSince = 0;
        if (remainingDistance > 0) {
            return true;
        }
        if (downEvent != null) {
            // relative offset
            offset = e.getY() - downEvent.y;
        }
        // scrollY runs from 0 down to -getMaxScrollY(), with up to half the viewport of overscroll
        // past either end; startOffset + offset is kept within those limits.
        if (startOffset + offset < -view.getMaxScrollY() - view.getViewportHeight() / 2) {
            // Example: a viewport of 200, max scroll 500, startOffset -450 and a drag of -300 give
            // -750, below the -600 limit, so offset becomes -150.
            offset = -view.getMaxScrollY() - view.getViewportHeight() / 2 - startOffset;
        } else if (startOffset + offset > view.getViewportHeight() / 2) {
            offset = view.getViewportHeight() / 2 - startOffset;
        }
        // Bit 0x04 is set only once a drag has actually moved the view; without it the gesture is
        // treated as a tap.
        boolean dragged = (gestureState & 0x04) == 0x04;
        if (dragged) {
            // The final position uses the release point in bar mode and the clamped startOffset +
            // offset in content mode.
            if (view.getMaxScrollY() > 0) {
                // select one mode
                switch (gestureState & 0x03) {
                case 0x01:
                    // normal scrollbar mode
                    view.setScrollY((int) -(scrollable.getValueAt(e.getY() - view.y) * view.getMaxScrollY()));
                    break;
                case 0x02:
                    // container mode
                    view.setScrollY((int) (startOffset + offset));
                    break;
                }
                view.syncScrollbar();
            }
            if (lastEvent != null) {
                // start fling or not
                int v = System.currentTimeMillis() - lastMoveTime > 300 ? 0 : lastDelta;
                if (v != 0) {
                    int m = (gestureState & 0x03);
                    if (m == 0x01) {
                        v = -v;
                    }
                    direction = v / Math.abs(v);
                }
                // Starts the clock that update uses to recheck bounds every HOLD_TIME_MS during
                // the fling.
                lastTime = System.currentTimeMillis();
                velocity = v;
                friction = 0.75;
                remainingDistance = 0;
            }
            // If the view ends out of bounds, this replaces the fling just set with a snap-back
            // starting at one pixel per step.
            settleToBounds();
        } else {
            int x = e.getX() - view.x;
            int y = e.getY() - view.y;
            if (scrollable != null) {
                int scrollY = view.getScrollY();
                boolean pointHandle = false;
                // The top arrow adds getScrollSteps, moving toward 0, and the bottom arrow
                // subtracts it.
                if (scrollable.isInTopArrow(x, y)) {
                    pointHandle = true;
                    scrollY += view.getScrollSteps();
                } else if (scrollable.isInBottomArrow(x, y)) {
                    pointHandle = true;
                    scrollY -= view.getScrollSteps();
                }
                // A step past the lower limit only starts a snap-back, and one past the upper
                // limit only starts the hold. Otherwise the step is applied or, off the arrows,
                // the tap goes to the item and the mode is cleared.
                if (scrollY < -view.getMaxScrollY() - view.getViewportHeight() / 2) {
                    settleToBounds();
                } else if (scrollY > view.getViewportHeight() / 2) {
                    idleSince = System.currentTimeMillis();
                } else {
                    if (pointHandle) {
                        view.setScrollY(scrollY);
                        view.syncScrollbar();
                    } else {
                        // failover to the activated item itself
                        gestureState = 0;
                        view.handleItemPointer(e);
                    }
                    idleSince = System.currentTimeMillis();
                }
            } else {
                // failover to the activated item itself
                gestureState = 0;
                view.handleItemPointer(e);
            }
        }
        return true;
    }

    /**
     * Sets up a snap-back at speed 1 when scrollY lies outside 0 to -getMaxScrollY(): with max 500
     * and scrollY -560 this gives direction +1 and 60 pixels to go. Within bounds nothing changes,
     * so a running fling continues.
     */
    private void settleToBounds() {
        if (view.getScrollY() < -view.getMaxScrollY()) {
            direction = 1.0;
            velocity = direction;
            remainingDistance = -view.getMaxScrollY() - view.getScrollY();
        } else if (view.getScrollY() > 0) {
            direction = -1.0;
            velocity = direction;
            remainingDistance = view.getScrollY();            
        }
    }
    
    /**
     * Stops any animation and pending hold, while gestureState, the stored press and the
     * attachment are kept.
     */
    @Override
    public final void reset() {
        lastTime = 0;
        offset = 0.0;
        remainingDistance = 0;
        direction = 0.0;
        velocity = 0.0;
        stopped = false;
        idleSince = 0;
    }
    
    /**
     * The bar may be null; hitTest is then false, so every press uses content mode and taps go
     * straight to items.
     */
    @Override
    public final void attach(ScrollView view, Scrollbar bar) {
        this.view = view;
        scrollable = bar;
        this.attached = true;
    }
    
    @Override
    public final boolean hitTest(Position e) {
        // relative
        int x = e.getX() - view.x;
        int y = e.getY() - view.y;
        return scrollable != null && scrollable.isInBar(x, y);
    }

    @Override
    public final void detach() {
        this.attached = false;
    }

    @Override
    public final boolean onTouch(Position e) {
        if (!attached) {
            return false;
        }
        // A press resets the animation and records the starting scroll; only content-mode presses
        // also reach the content at once.
        if (e.isPressed()) {
            downEvent = e.toPoint();
            if (hitTest(e)) {
                gestureState = 0x01;
            } else {
                gestureState = 0x02;
            }
            startOffset = view.getScrollY();
            offset = 0.0;
            lastY = e.getY();
            remainingDistance = 0;
            direction = 0.0;
            velocity = 0.0;
            stopped = false;
            // handle content immediately!
            if (gestureState != 0x01) {
                view.dispatchPointer(e);
            }
            return true;
        }
        if (e.isDragged()) {
            if (stopped) {
                return true;
            }
            if (remainingDistance > 0) {
                return true;
            }
            // v is the total drag distance since the press, which content mode adds to
            // startOffset.
            if (downEvent != null) {
                // relative offset
                int v = e.getY() - downEvent.y;
                if (view.getMaxScrollY() > 0) {
                    int scrollY = view.getScrollY();
                    // select one mode
                    switch (gestureState & 0x03) {
                    case 0x01:
                        // normal scrollbar mode
                        scrollY = (int) -(scrollable.getValueAt(e.getY() - view.y) * view.getMaxScrollY());
                        break;
                    case 0x02:
                        // container mode
                        scrollY = startOffset + v;
                        break;
                    }
                    // Overrunning the half-viewport limit ends the gesture at once: a snap-back is
                    // set up, the release logic runs, and stopped blocks the rest.
                    if (scrollY < -view.getMaxScrollY() - view.getViewportHeight() / 2) {
                        view.getMaxScrollY();
                        settleToBounds();
                        settleDrag(e);
                        stopped = true;
                    } else if (scrollY > view.getViewportHeight() / 2) {
                        settleToBounds();
                        settleDrag(e);
                        stopped = true;
                    } else {
                        int py = e.getY();
                        // Example: a previous y of 300 and a current y of 288 give lastDelta -12,
                        // stamped with the move time for the fling check on release.
                        lastDelta = py - lastY;
                        lastMoveTime = System.currentTimeMillis();
                        lastY = py;
                        // Entering overscroll starts the hold. If the finger rests longer than
                        // HOLD_TIME_MS, update starts a snap-back, after which drags are absorbed.
                        if (scrollY < -view.getMaxScrollY() || scrollY > 0) {
                            idleSince = System.currentTimeMillis();
                        }
                        offset = v;
                        view.setScrollY(scrollY);
                        view.syncScrollbar();
                        gestureState |= 0x04;
                        lastEvent = e.toPoint();
                        // Motion is cleared so that update does not move the view while the finger
                        // is down.
                        direction = 0.0;
                        velocity = 0.0;
                    }
                } else {
                    direction = 0.0;
                    velocity = 0.0;
                }
            } else {
                direction = 0.0;
                velocity = 0.0;
            }
            return true;
        }
        if (e.isReleased()) {
            if (stopped) {
                return true;
            }
            return settleDrag(e);
        }
        return false;
    }

    /**
     * Steps current scroller once.
     */
    @Override
    public final void update() {
        if (!attached) {
            return;
        }
        // direction is nonzero while a fling or snap-back runs, and remainingDistance above zero
        // marks the snap-back.
        if (direction != 0.0) {
            // elastic mode. eg: container menu panel
            if (Math.abs(remainingDistance) > 0) {
                // Snap-back speed grows by friction/2 each step, so x1.375 at 0.75: from speed 1
                // with 60 pixels left, speed becomes 1.375 and 58 pixels remain after truncation.
                velocity += velocity * friction / 2;
                if (velocity > 0) {
                    if (remainingDistance - velocity > 0) {
                        remainingDistance = (long) (remainingDistance - velocity);
                    } else {
                        // The last step is cut to the pixels left, so the view lands exactly on
                        // the bound.
                        velocity = remainingDistance;
                        remainingDistance = 0;
                    }
                } else {
                    // Negative speed comes from snapping down from above 0, where
                    // remainingDistance is still positive.
                    if (remainingDistance + velocity > 0) {
                        remainingDistance = (long) (remainingDistance + velocity);
                    } else {
                        velocity = -(double) remainingDistance;
                        remainingDistance = 0;
                    }
                }
                view.setScrollY((int) (view.getScrollY() + velocity));
                if (remainingDistance == 0) {
                    direction = 0;
                }
                view.syncScrollbar();
            } else {
                // Fling: speed decays by friction each step, e.g. -12, then -9, then -6.75, but
                // the view still moves at least one pixel in its direction.
                velocity *= friction;
                view.setScrollY((int) (view.getScrollY() + (Math.abs(velocity) < 1d ? direction * 1d : velocity)));
                if (view.getScrollY() < -view.getMaxScrollY() - view.getViewportHeight() / 2) {
                    view.setScrollY(-view.getMaxScrollY() - view.getViewportHeight() / 2);
                    settleToBounds();
                } else if (view.getScrollY() > view.getViewportHeight() / 2) {
                    view.setScrollY(view.getViewportHeight() / 2);
                    settleToBounds();
                }
                view.syncScrollbar();
                // Below stopThreshold the fling ends. Otherwise bounds are rechecked every
                // HOLD_TIME_MS, which starts a snap-back once the view has passed a bound.
                if (Math.abs(velocity) < stopThreshold) {
                    direction = 0;
                    settleToBounds();
                } else if (System.currentTimeMillis() - lastTime > HOLD_TIME_MS) {
                    // stop at some position.
                    lastTime = System.currentTimeMillis();
                    settleToBounds();
                }
            }
        } else {
            // hold the view for a while
            if (idleSince > 0 && System.currentTimeMillis() - idleSince > HOLD_TIME_MS) {
                idleSince = 0;
                settleToBounds();
            }
        }
    }

    @Override
    public final boolean isAttached() {
        return attached;
    }
}
