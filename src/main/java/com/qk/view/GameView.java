/*
 * Hosts the game on a SurfaceView. It passes surface lifecycle events, key and touch input and
 * repaint requests to a RenderThread, and maps pause and resume onto MidletManager. surfaceCreated
 * starts the thread. surfaceDestroyed stops it, joins it and drops it, so the next surface gets a
 * fresh thread, since a Thread can be started only once.
 */
package com.qk.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lannetra.MainApp;

import javax.microedition.midlet.MidletManager;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	private RenderThread renderThread;

	private boolean paused;

	/**
	 * The distance in pixels a touch must move on an axis before RenderThread reports a drag.
	 */
	static int moveThreshold = 10;

	/**
	 * 
	 * Create new GameView
	 * @param context
	 */
	public GameView(Context context) {
		super(context);

		SurfaceHolder holder = getHolder();

		holder.addCallback(this);
		// Tries hardware, then GPU, then normal. If all three throw, the holder keeps its default
		// type.
		try {
			holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		} catch (Exception e) {
			try {
				holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			} catch (Exception e0) {
				try {
					holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
				} catch (Exception e1) {
				}
			}
		}

		// Created here so that repaint and input calls made before the surface exists already have
		// a target.
		renderThread = new RenderThread(holder);
		setFocusable(true); // make sure we get key events
		new MainApp();
	}

	public static void setMoveThreshold(int moveThreshold) {
		if (moveThreshold < 0) {
			// This assigns the parameter, which the next line copies, so a negative value such as
			// -3 stores 10.
			moveThreshold = 10;
		}
		GameView.moveThreshold = moveThreshold;
	}

	/**
	 * Clearing running ends the loop after its current pass and wakes it if it is waiting.
	 */
	public final void stopRendering() {
		MidletManager.getInstance().quit();

		if (renderThread != null)
			renderThread.setRunning(false);
	}

	public final void repaint(int x, int y, int width, int height) {
		if (renderThread != null)
			renderThread.expandDirtyRect(x, y, width, height);
	}

	/**
	 * This only affects drawing. Unlike pauseRendering, it leaves MidletManager and the paused
	 * flag alone.
	 */
	public final void setPaused(boolean value) {
		if (renderThread != null) {
			if (value)
				renderThread.pauseDrawing();
			else
				renderThread.resumeDrawing();
		}
	}

	public final void resumeRendering() {
		// Only a pause is resumed here: the first start waits for the surface size (RenderThread).
		if (paused) {
			paused = false;
			MidletManager.getInstance().resume();
		}

		if (renderThread != null)
			renderThread.resumeDrawing();
	}

	public final void pauseRendering() {
		// The flag lets a later resumeRendering also resume MidletManager.
		paused = true;
		MidletManager.getInstance().pause();

		if (renderThread != null)
			renderThread.pauseDrawing();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return renderThread.handleKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return renderThread.handleKeyUp(keyCode, msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderThread.handleTouch(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Regaining focus does nothing here; drawing restarts through resumeRendering or
		// setPaused(false).
		if (!hasWindowFocus) {
			renderThread.pauseDrawing();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		renderThread.updateSurface(holder, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// After surfaceDestroyed the field is null, so a new thread is built.
		if (renderThread == null)
			renderThread = new RenderThread(holder);

		renderThread.setRunning(true);
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;

		renderThread.setRunning(false);

		// Joining is retried after each interrupt until the thread has ended.
		while (retry) {
			try {
				renderThread.join();
				retry = false;
			} catch (InterruptedException e) {
				/* keep retrying to join the thread */
			}
		}
		renderThread = null;
	}
}
