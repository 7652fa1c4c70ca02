/*
 * Sets up the launcher when the platform app starts. It loads the stylesheet and puts the menu
 * screen on the game loop. It then fills the shared TaskDataRegistry with one TaskData per task id
 * ("lua", "keepalive", "hall", "login", "help", "about", "quit", "logo", "prepay", "test"). Each
 * TaskData pairs an id with the name of the class to run and, for some ids, a "url" or "taskType"
 * parameter and a mode byte. A network mode for HttpConnectionFactory is then chosen from an
 * attribute, and only after every registration is the "logo" task queued on the TaskScheduler.
 */
package com.lannetra;

import com.lannetra.api.PlatformApp;
import com.lannetra.launcher.ExitScreen;
import com.lannetra.launcher.KeepAliveTask;
import com.lannetra.launcher.PlatformViewer;
import com.lannetra.launcher.PlatformViewerTask;
import com.lannetra.launcher.SplashScreen;
import com.lannetra.launcher.TaskData;
import com.lannetra.launcher.TaskDataRegistry;
import com.lannetra.launcher.TaskDescriptor;
import com.lannetra.launcher.TaskScheduler;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.menu.MenuScreen;
import com.lannetra.net.http.HttpConnectionFactory;

public class MainApp
extends PlatformApp {
    @Override
    protected final void onStart() {
        this.getResources().load("/res/ui/stylesheet.css");
        this.getGameLoop().setScreen(new MenuScreen());
        // Host-based urls below are built by plain string concatenation with no separator added,
        // so a host value B gives the help url B + "down/ksp/help" exactly as written.
        String hostUrl = MainApp.getParam("Lannetra-Host-Url");
        String debugUrl = MainApp.getAttribute("Debug-URL");
        TaskData taskData = new TaskData();
        taskData.setTaskId("lua");
        // The class name is read from a fresh instance, so the ScriptActivity constructor, and
        // likewise each other task class's constructor below, runs once per registration here.
        taskData.setClassName(new ScriptActivity().getClass().getName());
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("keepalive");
        taskData.setClassName(new KeepAliveTask().getClass().getName());
        // Only keepalive, prepay and test set a mode explicitly; the other entries keep whatever
        // mode TaskData starts with.
        taskData.setMode((byte)1);
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("hall");
        taskData.setClassName(new ScriptActivity().getClass().getName());
        // A non-blank Debug-URL replaces the host-based hall url; a null or whitespace-only value
        // falls back to the host path because of the trim check.
        if (debugUrl != null && debugUrl.trim().length() != 0) {
            taskData.putParam("url", debugUrl);
        } else {
            taskData.putParam("url", hostUrl + "ksp/down/hall");
        }
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("login");
        taskData.setClassName(new PlatformViewer().getClass().getName());
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("help");
        taskData.setClassName(new ScriptActivity().getClass().getName());
        taskData.putParam("url", hostUrl + "down/ksp/help");
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("about");
        taskData.setClassName(new ScriptActivity().getClass().getName());
        taskData.putParam("url", hostUrl + MainApp.getAttribute("Lannetra-aboutURL"));
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("quit");
        taskData.setClassName(new ExitScreen().getClass().getName());
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("logo");
        taskData.setClassName(new SplashScreen().getClass().getName());
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("prepay");
        taskData.setClassName(new ScriptActivity().getClass().getName());
        // Unlike hall, help and about, the prepay url carries no host prefix.
        taskData.putParam("url", "ksp/down/prepay");
        taskData.putParam("taskType", "foreground");
        taskData.setMode((byte)0);
        TaskDataRegistry.getInstance().putData(taskData);
        taskData = new TaskData();
        taskData.setTaskId("test");
        // Same parameters and mode as "prepay", but run by PlatformViewerTask instead of
        // ScriptActivity.
        taskData.setClassName(new PlatformViewerTask().getClass().getName());
        taskData.putParam("url", "ksp/down/prepay");
        taskData.putParam("taskType", "foreground");
        taskData.setMode((byte)0);
        TaskDataRegistry.getInstance().putData(taskData);
        String netMode = MainApp.getAttribute("Lannetra-Net-Mode");
        if (netMode != null && netMode.trim().length() > 0) {
            netMode = netMode.toLowerCase();
            // The value is lowercased and "wap" is tested before "net", so "WAP-NET" becomes
            // "wap-net" and selects mode 0; a value containing neither leaves the network mode
            // untouched.
            if (netMode.indexOf("wap") != -1) {
                try {
                    HttpConnectionFactory.getInstance().setNetworkMode((byte)0, false);
                }
                catch (Exception exception) {
                    // Failures are only printed, so start-up continues without the mode change.
                    exception.printStackTrace();
                }
            } else if (netMode.indexOf("net") != -1) {
                try {
                    HttpConnectionFactory.getInstance().setNetworkMode((byte)1, false);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        try {
            // Queued last, after every task id above is registered; a failure here is printed and
            // onStart returns normally.
            TaskDescriptor taskDescriptor = new TaskDescriptor("logo");
            TaskScheduler.getInstance().enqueue(taskDescriptor);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
