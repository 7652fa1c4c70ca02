package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;

/**
 * Task that pauses the engine when started.
 */
public final class ExitScreen extends Task {

    protected final void onStart() {
        PlatformApp.quit();
    }
}
