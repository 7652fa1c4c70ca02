/*
 * init makes a TestPlatform only when there is no game loop yet; onStart does nothing.
 */
package com.lannetra.api;

/**
 * Creates a minimal PlatformApp once per sandbox, so its statics (game loop, params, JAD
 * attributes) exist for the classes under test.
 */
public final class TestPlatform extends PlatformApp {

    @Override
    protected void onStart() {
    }

    public static void init() {
        if (PlatformApp.getGameLoop() == null)
            new TestPlatform();
    }
}
