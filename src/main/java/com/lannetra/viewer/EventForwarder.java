/*
 * Each repaint draws the views through ViewerManager.paintViews, then draws the command bar on
 * top, but only when the manager is enabled and has a screen. Key and pointer callbacks are handed
 * to the matching ViewerManager methods unchanged.
 */
package com.lannetra.viewer;

import javax.microedition.graphics.BaseCanvas;
import javax.microedition.graphics.Graphics;

/**
 * Internal canvas that forwards all paint and user input events to the ViewerManager.
 */
final class EventForwarder extends BaseCanvas {
    private final ViewerManager owner;

    EventForwarder(ViewerManager owner) {
        this.owner = owner;
        javax.microedition.graphics.Display.init();
        this.flush();
    }

    @Override
    protected final void paint(Graphics graphics) {
        try {
            // Any exception from either paint step is caught and dropped, so a failure skips the
            // rest of that frame instead of leaving paint.
            this.owner.paintViews(graphics);
            if (this.owner.enabled && this.owner.screen != null) {
                this.owner.screen.paintCommands(graphics);
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected final void onKeyPressed(int keyCode) {
        this.owner.keyPressed(keyCode);
    }

    @Override
    protected final void onPointerPressed(int x, int y) {
        this.owner.pointerPressed(x, y);
    }

    @Override
    protected final void onPointerDragged(int x, int y) {
        this.owner.pointerDragged(x, y);
    }

   @Override
   protected final void onPointerReleased(int x, int y) {
      this.owner.pointerReleased(x, y);
   }

    @Override
    protected final void onKeyReleased(int keyCode) {
        this.owner.keyReleased(keyCode);
    }
}
