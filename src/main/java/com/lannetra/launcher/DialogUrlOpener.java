/*
 * Opens the dialog's url on the platform and then quits the app, on its own thread so the button
 * callback returns at once.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;

/**
 * Url opener started in single thread.
 */
final class DialogUrlOpener implements Runnable {

    /**
     * Reference of listener for holding url and opener.
     */
    private DialogListener listener;

    /**
     * Initiates opener with listener.
     * @param listener listener.
     */
    DialogUrlOpener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Open url in system browser.
     */
    public final synchronized void run() {
        try {
            String url = this.listener.url;
            // A null or blank url falls back to a fixed default address.
            if (url == null || url.trim().length() == 0)
                url = "http://wap.portal.example";
            PlatformApp.openUrlOrDial(url);
            // Waits 100 ms between the open request and quitting; an exception from any step,
            // including interruption, skips the quit.
            Thread.sleep(100);
            PlatformApp.quit();
        } catch (Exception e) {
            // ignore the exception
        }
    }
}
