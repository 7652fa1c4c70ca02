/*
 * Runs the drawing loop and bridges input. Each pass locks the whole surface or the dirty area,
 * attaches the canvas to the CanvasWrapper, lets DisplayManager paint, posts the frame, then waits
 * up to 100 ms or until a repaint, resume or stop notifies lock. Input handlers and painting both
 * hold lock, so key and touch dispatch never overlaps a paint. Key and touch events are turned
 * into DisplayManager dispatch calls.
 */
package com.qk.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.lannetra.ks.core.resource.DragListener;

import javax.microedition.graphics.DisplayManager;
import javax.microedition.midlet.MidletManager;

final class RenderThread extends Thread {
	private SurfaceCanvas surfaceCanvas;
	private CanvasWrapper canvasWrapper;
	private boolean running;
	private boolean paused;

	/**
	 * Union of the requested repaint areas. Null means the whole surface.
	 */
	private Rect dirtyRect;
	private Object lock;
	private SurfaceHolder holder;

	private Point touchPoint;
	private int surfaceWidth;
	private int surfaceHeight;

	public RenderThread(SurfaceHolder holder) {
		this.holder = holder;
		running = false;
		paused = false;
		lock = new Object();
		canvasWrapper = new CanvasWrapper();
		surfaceCanvas = new SurfaceCanvas(holder);
	}

	/**
	 * The loop sees this at the start of its next pass and then waits on lock until notified.
	 */
	public final void pauseDrawing() {
		synchronized (this.holder) {
			paused = true;
		}
	}

	/**
	 * Example: dirty (10,10,50,50) plus x=40, y=60, w=20, h=10 gives (10,10,60,70). notify wakes
	 * the loop to draw now rather than after its 100 ms timeout.
	 */
	public final void expandDirtyRect(int x, int y, int width, int height) {
		synchronized (lock) {
			if (dirtyRect != null) {
				dirtyRect.left = Math.min(x, dirtyRect.left);
				dirtyRect.top = Math.min(y, dirtyRect.top);
				dirtyRect.right = Math.max(x + width, dirtyRect.right);
				dirtyRect.bottom = Math.max(y + height, dirtyRect.bottom);
			} else {
				dirtyRect = new Rect(x, y, x + width, y + height);
			}
			lock.notify();
		}
	}

	public final void updateSurface(SurfaceHolder holder, int width, int height) {
		synchronized (lock) {
			// The size is zero only before the first report, so MidletManager resumes once, when
			// the surface first has a size.
			DisplayManager.getInstance().setSize(width, height);
			// first size report: let the application continue
			if ((surfaceWidth == 0) && (surfaceHeight == 0)) {
				MidletManager.getInstance().resume();
			}

			surfaceWidth = width;
			surfaceHeight = height;
		}
		this.holder = holder;
	}

	public final void setRunning(boolean running) {
		this.running = running;

		// Wakes a waiting loop so it can see running is false and exit.
		if (running == false && lock != null) {
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	final boolean handleKeyDown(int keyCode, KeyEvent msg) {
		synchronized (lock) {
			// Repeats are dropped, so a held key sends a single press. On key down only the D-pad
			// and Enter are forwarded, and every key returns true as consumed.
			if (msg.getRepeatCount() <= 0) {

				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:

					int code = DragListener.mapKeyCode(keyCode);
					DisplayManager.getInstance().dispatchKeyPressed(code);

					break;
				}
			}
		}

		return true;
	}

	public final boolean handleTouch(MotionEvent event) {
		synchronized (lock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The down point is kept, and moves are measured from it rather than from the last
				// move.
				touchPoint = new Point((int) event.getX(), (int) event.getY());
				DisplayManager.getInstance().dispatchPointerPressed(
						(int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_UP:
				touchPoint = null;
				DisplayManager.getInstance().dispatchPointerReleased(
						(int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchPoint != null) {
					// With threshold 10 and a press at (100,100), a move to (105,108) is ignored,
					// while (112,100) is dispatched as a drag. Moves after release are ignored
					// because touchPoint is null.
					if (Math.abs(touchPoint.x - (int) event.getX()) < GameView.moveThreshold
							&& Math.abs(touchPoint.y - (int) event.getY()) < GameView.moveThreshold)
						break;
					DisplayManager.getInstance().dispatchPointerDragged(
							(int) event.getX(), (int) event.getY());
				}
				break;
			}
			return true;
		}
	}

	public final void resumeDrawing() {
		synchronized (lock) {
			paused = false;
			lock.notify();
		}
	}

	final boolean handleKeyUp(int keyCode, KeyEvent msg) {
		synchronized (lock) {
			if (msg.getRepeatCount() <= 0) {
				switch (keyCode) {
				// Menu and Back are sent as a press on release, with no matching release event.
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_BACK:
					int code = DragListener.mapKeyCode(keyCode);
					DisplayManager.getInstance().dispatchKeyPressed(code);
					break;

				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					int code2 = DragListener.mapKeyCode(keyCode);
					DisplayManager.getInstance().dispatchKeyReleased(code2);
					break;
				}
			}
		}

		return true;
	}

	@Override
	public final void run() {
		while (running) {
			try {
				synchronized (lock) {
					if (paused) {
						lock.wait();
					}

					try {
						// A non-null dirtyRect is clamped in place by SurfaceCanvas.lock, so a
						// negative top or left is stored back as 0.
						surfaceCanvas.lock(dirtyRect);
						// A surface that is not ready gives no canvas, and the frame is skipped.
						if (surfaceCanvas.getCanvas() != null) {
							canvasWrapper.attach(surfaceCanvas);
							DisplayManager.getInstance().paint(canvasWrapper);
						}
					} finally {
						// Posts the frame even if paint throws. unlock posts only when a canvas
						// was actually locked.
						surfaceCanvas.unlock();
					}

					// The timed wait releases lock so input handlers can run between frames.
					lock.wait(100L);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				Log.e("GameView", "Thread.run Exception:" + ex.toString());
			}
		}
		Log.e("GameView", "Thread.run Ended.");
	}
}
