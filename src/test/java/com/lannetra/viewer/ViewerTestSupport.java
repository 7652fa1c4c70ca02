/*
 * init must run first. It starts the test platform and makes the game loop's event dispatcher
 * DisplayManager's current displayable, sized WIDTH x HEIGHT. paintFrame, key and tap then reach
 * the viewer only through DisplayManager.
 */
package com.lannetra.viewer;

import android.graphics.Bitmap;

import com.lannetra.api.PlatformApp;
import com.lannetra.api.TestPlatform;
import com.qk.view.CanvasWrapper;

import javax.microedition.graphics.DisplayManager;

/**
 * Starts the platform once per sandbox and drives the viewer the way the render thread does:
 * through DisplayManager's paint and key/pointer dispatch.
 */
public final class ViewerTestSupport {

    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    private ViewerTestSupport() {
    }

    /** The game loop with its event forwarder current and sized WIDTH x HEIGHT. */
    public static ViewerManager init() {
        TestPlatform.init();
        ViewerManager viewer = PlatformApp.getGameLoop();
        DisplayManager.getInstance().setCurrent(viewer.eventDispatcher);
        DisplayManager.getInstance().setSize(WIDTH, HEIGHT);
        return viewer;
    }

    /** One frame of the current displayable, as the render thread paints it. */
    public static Bitmap paintFrame() {
        // A new ARGB_8888 bitmap for each call, so getPixel returns a full ARGB colour from this
        // frame alone.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        CanvasWrapper canvas = new CanvasWrapper();
        canvas.setBitmap(bitmap);
        DisplayManager.getInstance().paint(canvas);
        return bitmap;
    }

    /** Press and release of an Android key code. */
    public static void key(int androidKeyCode) {
        // The release always follows the press, so no key is left held between calls.
        DisplayManager.getInstance().dispatchKeyPressed(androidKeyCode);
        DisplayManager.getInstance().dispatchKeyReleased(androidKeyCode);
    }

    /** Press and release at one point. */
    public static void tap(int x, int y) {
        // Both events carry the same point, so the tap has no movement.
        DisplayManager.getInstance().dispatchPointerPressed(x, y);
        DisplayManager.getInstance().dispatchPointerReleased(x, y);
    }
}
