package com.lannetra.viewer;

import javax.microedition.graphics.a_2;
import javax.microedition.graphics.j;

/**
 * Internal canvas that forwards all paint and user input events to the ViewerManager.
 */
final class EventForwarder extends a_2 {
    private final ViewerManager owner;

    EventForwarder(ViewerManager owner) {
        this.owner = owner;
        javax.microedition.a.d.a();
        this.a();
    }

    /**
     * Views paint first and the screen on top, the latter only while the owner is enabled.
     * Exceptions from either are dropped.
     */
    @Override
    protected final void a(j graphics) {
        try {
            this.owner.paintViews(graphics);
            if (this.owner.enabled && this.owner.screen != null) {
                this.owner.screen.paint(graphics);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Each override only forwards the event; input is handled by the owner.
     */
    @Override
    protected final void a(int keyCode) {
        this.owner.keyPressed(keyCode);
    }

    @Override
    protected final void a(int x, int y) {
        this.owner.pointerPressed(x, y);
    }

    @Override
    protected final void b(int x, int y) {
        this.owner.pointerDragged(x, y);
    }

   @Override
   protected final void c(int x, int y) {
      this.owner.pointerReleased(x, y);
   }

    @Override
    protected final void b(int keyCode) {
        this.owner.keyReleased(keyCode);
    }
}
