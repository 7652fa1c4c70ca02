/*
 * Forwards drawing calls to an Android Canvas. It starts with a blank Canvas, and attach swaps in
 * the surface's freshly locked canvas on each frame. Several calls draw at the origin, so callers
 * place shapes with translate between save and restore.
 */
package com.qk.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasWrapper {
	private Canvas canvas;
	private SurfaceCanvas surface;

	public CanvasWrapper() {
		super();
		this.canvas = new Canvas();
	}

	public final int save() {
		return canvas.save();
	}

	public final void translate(float dx, float dy) {
		canvas.translate(dx, dy);
	}

	/**
	 * The line always starts at the origin. Example: after translate(5,5), drawLine(10,0) draws
	 * from (5,5) to (15,5).
	 */
	public final void drawLine(float x, float y, Paint paint) {
		canvas.drawLine(0f, 0f, x, y, paint);
	}

	public final void setBitmap(Bitmap bitmap) {
		canvas.setBitmap(bitmap);
	}

	public final void drawBitmap(Bitmap bitmap, float left, float top,
			Paint paint) {

		canvas.drawBitmap(bitmap, left, top, paint);
	}

	public final void drawArc(RectF oval, float startAngle, float sweepAngle,
			Paint paint) {
		// The arc is closed through the oval's centre (useCenter true), so it draws a wedge.
		canvas.drawArc(oval, startAngle, sweepAngle, true, paint);
	}

	public final void attach(SurfaceCanvas surface) {
		this.surface = surface;
		// This must follow SurfaceCanvas.lock, because each lock yields a new canvas and the old
		// one is no longer valid.
		this.canvas = surface.getCanvas();
	}

	public final void drawText(String text, int start, int end, Paint paint) {
		// The text from start to end is drawn at the origin.
		canvas.drawText(text, start, end, 0f, 0f, paint);
	}

	public final void drawText(char[] data, int offset, int length,
			Paint paint) {
		// Draws length chars from offset, with the baseline at the origin.
		canvas.drawText(data, offset, length, 0f, 0f, paint);
	}

	public final void drawPoints(float[] pts, Paint paint) {
		canvas.drawPoints(pts, paint);
	}

	public final void drawBitmap(int[] rgb, int offset, int stride, int width,
			int height, boolean mutable, Paint paint) {
		// Draws width by height pixels from the int array at the origin. The stride is the array
		// distance between rows.
		canvas.drawBitmap(rgb, offset, stride, 0, 0, width, height, mutable,
				paint);
	}

	public final boolean clipRect(int left, int top, int right, int bottom) {
		// Intersects the current clip and returns whether the result is non-empty.
		return canvas.clipRect(left, top, right, bottom);
	}

	public final boolean clipRect(Rect rect) {
		return canvas.clipRect(rect);
	}

	public final boolean clipRect(Rect rect, Region.Op op) {
		return canvas.clipRect(rect, op);
	}

	public final void restore() {
		canvas.restore();
	}

	public final void drawRect(float width, float height, Paint paint) {
		// The rectangle always spans from the origin to (width, height).
		canvas.drawRect(0f, 0f, width, height, paint);
	}

	public final void drawRoundRect(RectF r, float rx, float ry, Paint paint) {
		canvas.drawRoundRect(r, rx, ry, paint);
	}

	public final Matrix getMatrix() {
		return canvas.getMatrix();
	}

	public final Rect getClipBounds() {
		return canvas.getClipBounds();
	}

}
