/*
 * Runnable that SplashScreen starts when the prepay task reports state 9 or 10. It finishes splash
 * canvas setup, refreshes TPUA data, then queues the hall script task and a keep-alive task.
 */
package com.lannetra.launcher;

import com.lannetra.ks.game.ScriptActivity;

/**
 * Launch the main game hall.
 */
final class HallLauncher implements Runnable {

    /**
     * Splash screen holding splash canvas.
     */
    private SplashScreen splash;

    /**
     * Initiate with screen.
     * @param splash screen
     */
    HallLauncher(SplashScreen splash) {
        this.splash = splash;
    }

    /**
     * Initializes the screen, then starts the hall and keep-alive tasks.
     */
    public final void run() {
        // Each step has its own try block, so a failure in one never stops the later ones.
        try {
            this.splash.canvas.ensureInitialized();
        } catch (Exception e) {
            // ignore for now
        }
        try {
	        TpuaUpdater.updateTpua();
        } catch (Exception e) {
        }
        try {
            TaskDescriptor task = new TaskDescriptor("hall", new ScriptActivity().getClass());
            TaskScheduler.getInstance().enqueue(task);
            TaskDescriptor keepAlive = new TaskDescriptor("keepalive", new KeepAliveTask().getClass());
            // These are the same two descriptors that SplashScreen.startNextScreen builds,
            // including type 0 for keep-alive.
            keepAlive.type = 0;
            TaskScheduler.getInstance().enqueue(keepAlive);
        } catch (Exception e) {
        }
    }
}
