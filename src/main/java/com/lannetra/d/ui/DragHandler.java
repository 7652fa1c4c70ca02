/*
 * Turns pointer events into vertical scrolling of a ComponentPanel and animates flicks and
 * snap-backs. A press records the start point and whether it landed on the scroll bar. Drags move
 * target.scrollOffset either with the finger or to the bar position. A release goes through
 * handleDrag, which either starts a flick or treats the gesture as a tap: it pages by a scroll
 * step or passes the tap to the panel. update must run every frame to slow the flick and to move
 * an offset outside 0..-scrollRange back to the nearest end.
 */
package com.lannetra.d.ui;

import com.lannetra.d.entity.Position;
import com.lannetra.d.geom.Point2;

public final class DragHandler {

    /**
     * Milliseconds that content may rest out of bounds before update snaps it back, and also how
     * often a running flick rechecks bounds.
     */
    private static long FLICK_TIMEOUT = 500;
    /**
     * Set by attach and cleared by detach; while false, handleTouch returns false and update does
     * nothing.
     */
    boolean enabled;
    private ScrollBar boundary;
    private ComponentPanel target;
    // state:
    // 0x01=on indicator
    // 0x02=not on indicator
    // 0x04=touch dragging
    private byte state = 0;
    /**
     * direction is the sign of the current motion (-1, 0 or 1), and update acts only while it is
     * non-zero; velocityValue is the number of pixels moved per update.
     */
    private double direction = 0, velocityValue;
    /**
     * friction scales the flick speed on each update; a flick ends once its speed drops below
     * stopThreshold pixels.
     */
    private double friction = 0.75, stopThreshold = .5;
    /**
     * Vertical distance of the finger from the press point, added to startOffset for content
     * drags.
     */
    private double offset;
    private int startOffset;
    private Point2 startPoint;
    private Point2 lastPoint;
    /**
     * remaining counts the pixels left in a snap-back, and drags and releases are ignored while it
     * is above zero; pauseTime records when content was left out of bounds.
     */
    private long lastTime, remaining, pauseTime = 0;
    /**
     * Set once a drag passes the overscroll limit; the rest of the gesture is ignored until the
     * next press.
     */
    private boolean stopped;
    /**
     * touchTime, lastY and delta hold the time, y and step of the last in-bounds move; handleDrag
     * turns delta into the flick speed.
     */
    private long touchTime;
    private int lastY;
    private int delta;

    public final void attach(ComponentPanel parent, ScrollBar indicator) {
        target = parent;
        boundary = indicator;
        enabled = true;
    }

    /**
     * Clears motion and snap-back state, but keeps the press data and the state byte.
     */
    final void reset() {
        lastTime = 0;
        offset = 0;
        remaining = 0;
        direction = 0d;
        velocityValue = 0;
        stopped = false;
        pauseTime = 0;
    }

    public final boolean handleTouch(Position f) {
        if (!enabled) return false;
        int x = f.getX() - target.x;
        if (f.isPressed()) {
            startPoint = f.toPoint();
            // detect if it's on the scroll bar
            if (boundary == null || x < boundary.x + target.getAnchorX()
                    || x > boundary.x + boundary.width + target.getAnchorX()) {
                state = 0x02;
            } else {
                state = 0x01;
            }
            // Any flick or snap-back still running is cleared, so a press stops scrolling at the
            // current offset.
            startOffset = target.scrollOffset;
            offset = 0;
            lastY = f.getY();
            remaining = 0;
            direction = 0d;
            velocityValue = 0;
            stopped = false;
            target.focusAtPointer(f);
            return true;
        } else if (f.isDragged()) {
            if (stopped) return true;
            if (remaining > 0) return true;
            if (startPoint != null) {
                double distance = f.getY() - startPoint.y;
                if (target.getScrollRange() > 0) {
                    int toOffset = target.scrollOffset;
                    double percent;
                    // Indicator drags map the pointer's y on the bar to a fraction of the range,
                    // which gives an absolute offset; content drags add the finger distance to the
                    // offset held at press.
                    switch (state & 0x03) {
                        case 0x01: // drag on indicator
                            percent = boundary.ratioAt(f.getY() - target.y);
                            toOffset = (int) -(target.getScrollRange() * percent);
                            System.out.println("percent=" + percent);
                            break;
                        case 0x02: // drag on content
                            toOffset = (int) (startOffset + distance);
                            break;
                    }
                    // The overscroll limit is half a view height past either end; for example,
                    // scrollRange 200 and view height 100 allow -250 to 50. Past that limit, the
                    // gesture ends as if released.
                    if (toOffset < -target.getScrollRange() - target.getViewHeight() / 2) {
                        state |= 0x04;
                        snapBack();
                        handleDrag(f);
                        stopped = true;
                    } else if (toOffset > target.getViewHeight() / 2) {
                        state |= 0x04;
                        snapBack();
                        handleDrag(f);
                        stopped = true;
                    } else {
                        // update direction indicator
                        int newY = f.getY();
                        delta = newY - lastY;
                        touchTime = System.currentTimeMillis();
                        lastY = newY;
                        // Inside the limit but outside 0..-scrollRange, the content hangs over an
                        // end; pauseTime lets update snap it back if the finger rests there.
                        if (toOffset < -target.scrollRange || toOffset > 0) {
                            pauseTime = System.currentTimeMillis();
                        }
                        offset = distance;
                        target.scrollOffset = toOffset;
                        target.syncOverlay();
                        // Bit 0x04 tells handleDrag that the gesture was a drag rather than a tap.
                        state |= 0x04;
                        lastPoint = f.toPoint();
                        direction = 0;
                        velocityValue = 0;
                    }
                } else {
                    direction = 0;
                    velocityValue = 0;
                }
            } else {
                direction = 0;
                velocityValue = 0;
            }
            return true;
        } else if (f.isReleased()) {
            if (stopped) return true;
            return handleDrag(f);
        }
        return false;
    }

    private boolean handleDrag(Position f) {
        pauseTime = 0;
        if (remaining > 0) return true;
        if (startPoint != null) offset = f.getY() - startPoint.y;
        // Clamps to the same overscroll band used while dragging, so a release far outside it
        // still lands at the limit.
        if (startOffset + offset < -target.scrollRange - target.getViewHeight() / 2) {
            offset = -target.scrollRange - target.getViewHeight() / 2 - startOffset;
        } else if (startOffset + offset > target.getViewHeight() / 2) {
            offset = target.getViewHeight() / 2 - startOffset;
        }
        if ((state & 0x04) == 0x04) {
            if (target.getScrollRange() > 0) {
                double percent;
                switch (state & 0x03) {
                    case 0x01: // drag on indicator
                        percent = boundary.ratioAt(f.getY() - target.y);
                        target.scrollOffset = (int) -(target.getScrollRange() * percent);
                        System.out.println("release percent=" + percent);
                        break;
                    case 0x02: // drag on content
                        target.scrollOffset = (int) (startOffset + offset);
                        break;
                }
                target.syncOverlay();
            }

            if (lastPoint != null) {
                // A flick needs a move within the last 300 ms, and its speed is that last
                // per-event step; a step of -12 gives velocityValue -12 and direction -1. On the
                // indicator the sign flips, because the thumb moves opposite to the content.
                int delay = System.currentTimeMillis() - touchTime > 300 ? 0 : delta;
                if (delay != 0) {
                    if ((state & 0x03) == 0x01) delay = -delay;
                    direction = delay / Math.abs(delay);
                }
                lastTime = System.currentTimeMillis();
                velocityValue = delay;
                friction = 0.75; // reset to default
                remaining = 0;
            }
            // If the offset is out of bounds, snapBack replaces the flick with a return to the
            // nearest end.
            snapBack();
        } else {
            int x = f.getX() - target.x;
            int y = f.getY() - target.y;
            if (boundary != null) {
                boolean scrolled = false;
                int offset = target.scrollOffset;
                // A tap beside the thumb pages one scroll step toward that side; any other tap
                // goes to the panel as a pointer action.
                if (boundary.isAboveThumb(x, y)) {
                    offset += target.getScrollStep();
                    scrolled = true;
                } else if (boundary.isBelowThumb(x, y)) {
                    offset -= target.getScrollStep();
                    scrolled = true;
                }
                // check limits
                if (offset < -target.scrollRange - target.getViewHeight() / 2) {
                    snapBack();
                } else if (offset > target.getViewHeight() / 2) {
                    pauseTime = System.currentTimeMillis();
                } else {
                    if (scrolled) { // on indicator
                        target.scrollOffset = offset;
                        target.syncOverlay();
                    } else {
                        state = 0x00;
                        target.handlePointerAt(f);
                    }
                    pauseTime = System.currentTimeMillis();
                }
            } else {
                state = 0x00;
                target.handlePointerAt(f);
            }
        }
        return true;
    }

    /**
     * Offsets run from 0 at the top to -scrollRange at the bottom. Outside that band, this sets
     * unit speed toward the nearer end and sets remaining to the distance; an offset of 30 gives
     * direction -1 and remaining 30. Inside the band, it changes nothing.
     */
    private void snapBack() {
        if (target.scrollOffset < -target.getScrollRange()) {
            direction = 1;
            velocityValue = direction;
            remaining = -target.getScrollRange() - target.scrollOffset;
        } else if (target.scrollOffset > 0) {
            direction = -1;
            velocityValue = direction;
            remaining = target.scrollOffset;
        }
    }

    public final void detach() {
        enabled = false;
    }

    public final void update() {
        if (!enabled) return;
        if (direction != 0) {
            if (remaining > 0) {
                // A snap-back speeds up, multiplying the speed by 1 + friction/2 on each update
                // (1, 1.375, 1.89 at the default). The last step is cut to what remains, so the
                // offset lands on the end.
                velocityValue += (velocityValue * friction / 2);
                if (velocityValue > 0) {
                    if (remaining - velocityValue > 0) {
                        remaining -= velocityValue;
                    } else {
                        velocityValue = remaining;
                        remaining = 0;
                    }
                } else if (remaining + velocityValue > 0) {
                    remaining += velocityValue;
                } else {
                    velocityValue = -remaining;
                    remaining = 0;
                }
                target.scrollOffset += velocityValue;
                if (remaining == 0) direction = 0;
                target.syncOverlay();
            } else {
                // A flick slows by friction on each update; under one pixel of speed it still
                // moves one pixel. Speed 4 goes 3, 2.25, 1.69, 1.27, then 0.95, 0.71, 0.53 and 0.4
                // each move one pixel, and at 0.4 the flick ends.
                velocityValue *= friction;
                target.scrollOffset += (Math.abs(velocityValue) < 1 ? direction * 1 : velocityValue);
                // Hitting the overscroll limit pins the offset there and starts the return.
                if (target.scrollOffset < -target.scrollRange - target.getViewHeight() / 2) {
                    target.scrollOffset = -target.scrollRange - target.getViewHeight() / 2;
                    snapBack();
                } else if (target.scrollOffset > target.getViewHeight() / 2) {
                    target.scrollOffset = target.getViewHeight() / 2;
                    snapBack();
                }
                target.syncOverlay();
                if (Math.abs(velocityValue) < stopThreshold) {
                    direction = 0;
                    snapBack();
                } else if (System.currentTimeMillis() - lastTime > FLICK_TIMEOUT) {
                    lastTime = System.currentTimeMillis();
                    snapBack();
                }
            }
        } else if (pauseTime > 0 && System.currentTimeMillis() - pauseTime > FLICK_TIMEOUT) {
            pauseTime = 0;
            snapBack();
        }
    }
}
