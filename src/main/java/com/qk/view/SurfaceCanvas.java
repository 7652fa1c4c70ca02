/*
 * Pairs SurfaceHolder's lockCanvas and unlockCanvasAndPost around each frame. lock takes the whole
 * surface or a dirty area and records whether a canvas was obtained, and unlock posts only in that
 * case.
 */
package com.qk.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public final class SurfaceCanvas {

	private Canvas canvas;
	private SurfaceHolder holder;
	private Rect dirtyRect;
	private boolean locked;

	SurfaceCanvas(SurfaceHolder holder) {
		this.holder = holder;
	}

	public final void unlock() {
		if (holder != null && locked) {
			locked = false;
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Locks the whole surface, or only the given area when it is not null.
	 */
	public final void lock(Rect dirtyRect) {
		this.dirtyRect = dirtyRect;

		if (holder == null)
			return;
		if (locked) {
			// A canvas still locked from before is posted first, so the holder is never locked
			// twice.
			unlock();
		}
		if (this.dirtyRect == null) {
			canvas = holder.lockCanvas();
			locked = canvas != null;
		} else {
			// This changes the caller's Rect, the same object RenderThread keeps as its dirty
			// area.
			this.dirtyRect.top = Math.max(0, this.dirtyRect.top);
			this.dirtyRect.left = Math.max(0, this.dirtyRect.left);
			canvas = holder.lockCanvas(this.dirtyRect);
			locked = canvas != null;
		}
	}

	/**
	 * @return the canvas
	 */
	public final Canvas getCanvas() {
		return canvas;
	}
}
