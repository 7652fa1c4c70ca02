/*
 * Task that registers itself with the EventPoller singleton when created and starts polling with
 * the sendtime param. When the poller reports status 0, it unregisters and finishes itself from a
 * new thread through run.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;
import com.lannetra.log.Logger;
import com.lannetra.net.event.EventPoller;
import com.lannetra.net.event.StatusListener;

/**
 * Keep-alive task.
 */
public final class KeepAliveTask extends Task implements StatusListener, Runnable {

    static {
        Logger.getLogger("KeepAlive");
    }

    /**
     * Called while status changed.
     * @param status status
     */
    public final void onStatusChanged(byte status) {
        switch (status) {
            case 0:
                // drop the listener and run the task again in its own thread
                EventPoller.getInstance().setListener(null);
                new Thread(this).start();
                break;
            default:
                break;
        }
    }

    /**
     * Called to initiate the task.
     */
    protected final void onCreate(PropertyMap config) {
        super.onCreate(config);
        String sessionId = PlatformApp.getParam("qk-sessionid");
        String sendTime = PlatformApp.getParam("qk-sendtime");
        // The listener is set before start, so a status change raised during start already reaches
        // onStatusChanged.
        EventPoller.getInstance().setListener(this);
        EventPoller.getInstance().start(sendTime);
        // restore the session id read before starting the poller
        PlatformApp.putParam("qk-sessionid", sessionId);
    }

    /**
     * Error handling.
     */
    protected final void onError() {
        // no error handling
    }

    /**
     * Runs the task.
     */
    public final void run() {
        // finish runs on the thread spawned in onStatusChanged, not on the poller's callback
        // thread.
        this.finish();
    }
}
