/*
 * Task whose only effect on start is to quit the whole application.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;

/**
 * Task that quits the app when started.
 */
public final class ExitScreen extends Task {

    protected final void onStart() {
        PlatformApp.quit();
    }
}
