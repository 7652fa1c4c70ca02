/*
 * Runnable that makes the splash canvas of the given SplashScreen finish initializing on a
 * separate thread, and swallows any exception so the thread that started it is never affected.
 */
package com.lannetra.launcher;

/**
 * Initializes the splash canvas in its own thread.
 */
final class CanvasStarter implements Runnable {

    /**
     * Splash screen holding splash canvas.
     */
    private SplashScreen splash;

    /**
     * Initiate with screen.
     * @param splash screen
     */
    CanvasStarter(SplashScreen splash) {
        this.splash = splash;
    }

    /**
     * Ensure initialized the screen.
     */
    public final void run() {
        try {
            this.splash.canvas.ensureInitialized();
        } catch (Exception e) {
            // ignore for now
        }
    }
}
