/*
 * Task that owns a LoginScreen. onCreate picks the resource directory and builds the screen, and
 * onStart pushes it onto the game loop, stops the event poller and loads an ad banner. onDestroy
 * pops the screen and onFinish drops the reference. resolutionDir is assigned before the
 * LoginScreen is constructed with this task.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;
import com.lannetra.log.Logger;
import com.lannetra.menu.MenuScreen;
import com.lannetra.net.event.EventPoller;
import com.lannetra.viewer.CommandedComponent;

import java.util.Hashtable;

/**
 * Task that shows the login screen.
 */
public final class PlatformViewer extends Task {

    static {
        Logger.getLogger("PlatformViewer");
    }

    /**
     * Resource directory for the screen resolution.
     */
    String resolutionDir;

    protected final void onStart() {
        super.onStart();
        PlatformApp.getGameLoop().pushScreen(this.loginScreen);
        // Keep-alive polling is stopped while the login screen is shown.
        EventPoller.getInstance().stop();

        Hashtable bannerInfo = new Hashtable();
        bannerInfo.put("txt", "\u6570\u5341\u6b3e\u6e38\u620f\u7b49\u4f60\u73a9");
        bannerInfo.put("color", new Integer(0x973B04));
        bannerInfo.put("time", new Integer(10));
        CommandedComponent comp = PlatformApp.getGameLoop().getScreen();
        // The banner loads only if the current screen after the push is a MenuScreen that has a
        // banner; otherwise the prepared table is discarded.
        if (comp instanceof MenuScreen && ((MenuScreen) comp).getAdBanner() != null) {
            ((MenuScreen) comp).getAdBanner().loadAd(bannerInfo);
        }
    }

    /**
     * Called to initiate the task.
     */
    protected final void onCreate(PropertyMap config) {
        super.onCreate(config);
        int height = PlatformApp.getGameLoop().getScreenHeight();
        this.resolutionDir = "";
        // Screens 480 pixels or taller use the "480/" subdirectory; all others use the base
        // directory.
        if (height >= 480)
            this.resolutionDir = "480/";
        this.loginScreen = new LoginScreen(this);
    }

    /**
     * Called to uninitiate the task.
     */
    protected final void onDestroy() {
        super.onDestroy();
        PlatformApp.getGameLoop().popView(this.loginScreen);
    }

    /**
     * Releases the login screen.
     */
    protected final void onFinish() {
        super.onFinish();
        this.loginScreen = null;
        System.gc();
    }

    /**
     * Login screen.
     */
    private LoginScreen loginScreen;
}
