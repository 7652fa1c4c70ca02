/*
 * Loads a sprite from the data format described below and plays it. The per-frame tables are
 * indexed by frame number, while actions list the frame of each step, so drawing, size, reference
 * point and collision queries go through getSequenceFrame, which reads actions[action][step].
 * update advances step by elapsed time. paint draws the frame's tiles either as regions of the
 * image or from images cut in advance by initAction, and setImage drops those cuts. setAction and
 * setFrame accept any value; it must stay within actions and the action's length, or the next
 * query throws ArrayIndexOutOfBoundsException.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.ks.core.resource.ResourceProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * A sprite animation: frames cut from one image, actions that play frames in sequence, and per
 * frame collision boxes and reference points.
 *
 * The data file (big-endian, as java.io.DataInputStream reads it):
 * <pre>
 * int frameCount
 * frameCount x { int tileCount; tileCount x { short srcX, srcY, width, height, dx, dy }
 *                int boxCount;  boxCount  x { short x, y, width, height }
 *                int refCount;  refCount  x { short x, y } }
 * int actionCount
 * actionCount x { int length; length x { short frame, delay } }
 * </pre>
 * Tiles are image regions drawn at (dx, dy) from the sprite position; boxes and reference points
 * are relative to the position too. A step delay of 0 uses the sprite's delay (setDelay).
 */
public final class SpriteX {

	// frame -> tile -> {srcX, srcY, width, height, dx, dy}
	private short[][][] tiles;
	// frame -> box -> {x, y, width, height}
	private short[][][] boxes;
	// frame -> point -> {x, y}
	private short[][][] refPoints;
	// action -> step -> {frame, delay}
	private short[][][] actions;

	private Image image;
	private String spxName;
	private String imageName;
	// action -> frame -> tile images cut by initAction
	private Image[][][] cut;

	private int x;
	private int y;
	private boolean visible = true;
	private int action;
	private int step;
	private boolean updating = true;
	private int delay;
	private long elapsed;
	private long lastUpdate = -1;

	/**
	 * A copy shares the parsed tables and the image with other, so nothing is parsed again. It
	 * gets its own empty cut array and keeps position, action, step and settings, while elapsed
	 * and lastUpdate start fresh.
	 */
	public SpriteX(SpriteX other) {
		this.tiles = other.tiles;
		this.boxes = other.boxes;
		this.refPoints = other.refPoints;
		this.actions = other.actions;
		this.image = other.image;
		this.spxName = other.spxName;
		this.imageName = other.imageName;
		this.cut = new Image[actions.length][][];
		this.x = other.x;
		this.y = other.y;
		this.visible = other.visible;
		this.action = other.action;
		this.step = other.step;
		this.updating = other.updating;
		this.delay = other.delay;
	}

	public SpriteX(ResourceProvider loader, String spxName, String imageName) {
		// The image is loaded before the data file is parsed; a null image makes paint draw
		// nothing and initAction cut nothing.
		this(loader, spxName, loader.loadImage(imageName));
		this.imageName = imageName;
	}

	public SpriteX(ResourceProvider loader, String spxName, Image image) {
		this.spxName = spxName;
		this.image = image;
		InputStream in = loader.openStream(spxName);
		if (in == null)
			throw new IllegalArgumentException("sprite not found: " + spxName);
		// Any IOException while reading, such as a file that ends early, is rethrown as an
		// IllegalArgumentException naming the file.
		try {
			DataInputStream data = new DataInputStream(in);
			int frameCount = data.readInt();
			tiles = new short[frameCount][][];
			boxes = new short[frameCount][][];
			refPoints = new short[frameCount][][];
			for (int f = 0; f < frameCount; f++) {
				tiles[f] = readShorts(data, 6);
				boxes[f] = readShorts(data, 4);
				refPoints[f] = readShorts(data, 2);
			}
			actions = new short[data.readInt()][][];
			for (int a = 0; a < actions.length; a++)
				actions[a] = readShorts(data, 2);
			in.close();
		} catch (IOException e) {
			throw new IllegalArgumentException("bad sprite " + spxName + ": " + e);
		}
		// There is one slot per action, all null, so paint starts by drawing regions of the whole
		// image.
		cut = new Image[actions.length][][];
	}

	private static short[][] readShorts(DataInputStream in, int width) throws IOException {
		// Reads a count, then count rows of width shorts each; a count of 0 gives an empty array
		// and a negative one throws NegativeArraySizeException.
		short[][] rows = new short[in.readInt()][width];
		for (int i = 0; i < rows.length; i++)
			for (int j = 0; j < width; j++)
				rows[i][j] = in.readShort();
		return rows;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final void setImage(Image image) {
		this.image = image;
		// The cut images come from the old image, so they are dropped and paint draws regions of
		// the new image until initAction runs again.
		releaseAllAction();
	}

	public final String getSpxName() {
		return spxName;
	}

	public final String getImageName() {
		return imageName;
	}

	public final void paint(Graphics g) {
		paint(g, x, y);
	}

	/**
	 * Draws the current frame at (px, py), if the sprite is visible.
	 */
	public final void paint(Graphics g, int px, int py) {
		if (!visible || image == null)
			return;
		int frame = getSequenceFrame();
		short[][] t = tiles[frame];
		// Cut images are used only when the current action was cut; they are indexed by step, not
		// by frame, as initAction stores them.
		Image[] images = cut[action] != null ? cut[action][step] : null;
		for (int i = 0; i < t.length; i++) {
			if (images != null)
				g.drawImage(images[i], px + t[i][4], py + t[i][5], 20);
			else
				g.drawRegion(image, t[i][0], t[i][1], t[i][2], t[i][3], px + t[i][4], py + t[i][5], 20);
		}
	}

	// left, top, right, bottom of a frame's tiles, relative to the position
	private int[] bounds(int frame) {
		short[][] t = tiles[frame];
		if (t.length == 0)
			return new int[4];
		// Starting from extreme values lets the first tile set every edge. Example: tiles at dx -4
		// with width 10 and at dx 2 with width 4 give left -4, right 6 and width 10.
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (int i = 0; i < t.length; i++) {
			b[0] = Math.min(b[0], t[i][4]);
			b[1] = Math.min(b[1], t[i][5]);
			b[2] = Math.max(b[2], t[i][4] + t[i][2]);
			b[3] = Math.max(b[3], t[i][5] + t[i][3]);
		}
		return b;
	}

	public final int getWidth() {
		int[] b = bounds(getSequenceFrame());
		return b[2] - b[0];
	}

	public final int getHeight() {
		int[] b = bounds(getSequenceFrame());
		return b[3] - b[1];
	}

	// ---- actions and frames

	public final int getActionCount() {
		return actions.length;
	}

	public final int getAction() {
		return action;
	}

	public final void setAction(int action) {
		this.action = action;
		// The new action starts at its first step with no carried time, so update cannot skip
		// steps using time from the old action.
		this.step = 0;
		this.elapsed = 0;
	}

	/** The position in the current action's sequence. */
	public final int getFrame() {
		return step;
	}

	public final void setFrame(int step) {
		this.step = step;
		this.elapsed = 0;
	}

	public final int getSequenceLength() {
		return actions[action].length;
	}

	/** The frame shown now. */
	public final int getSequenceFrame() {
		return actions[action][step][0];
	}

	/** The frame at position step of the current action. */
	public final int getSequenceFrame(int step) {
		return actions[action][step][0];
	}

	public final void nextFrame() {
		step = (step + 1) % actions[action].length;
	}

	public final void prevFrame() {
		// Adding the length before the modulo keeps the result non-negative: with 4 steps, step 0
		// goes to (0 + 3) % 4 = 3.
		step = (step + actions[action].length - 1) % actions[action].length;
	}

	// ---- timing

	public final void enableUpdate(boolean enable) {
		this.updating = enable;
	}

	public final boolean isEnableUpdate() {
		return updating;
	}

	public final void setDelay(int delay) {
		this.delay = delay;
	}

	public final int getDelay() {
		return delay;
	}

	/** Whether the current action gives its steps their own delays. */
	public final boolean isDelay() {
		short[][] seq = actions[action];
		for (int i = 0; i < seq.length; i++)
			if (seq[i][1] > 0)
				return true;
		return false;
	}

	/** The delay of the current step in milliseconds. */
	public final int getDelayTime() {
		int d = actions[action][step][1];
		return d > 0 ? d : delay;
	}

	/**
	 * Advances by the time since the last update.
	 */
	public final void update() {
		long now = System.currentTimeMillis();
		// The first call advances by 0, since there is no earlier time to measure from.
		update(lastUpdate < 0 ? 0 : now - lastUpdate);
		lastUpdate = now;
	}

	/**
	 * Advances the animation by interval milliseconds: one step per elapsed step delay, or one
	 * step per call when the delay is 0. Nothing moves while updating is disabled.
	 */
	public final void update(long interval) {
		if (!updating)
			return;
		// With no delay the step moves once per call, and the interval is not accumulated.
		if (getDelayTime() <= 0) {
			nextFrame();
			return;
		}
		elapsed += interval;
		int d;
		// The delay is read again for each step because steps may have their own delays, and
		// leftover time carries over. Example: with delays 100 and 50, elapsed 0 and an interval
		// of 170, the first step uses 100 and leaves 70, the second uses 50 and leaves 20.
		while ((d = getDelayTime()) > 0 && elapsed >= d) {
			elapsed -= d;
			nextFrame();
		}
	}

	/**
	 * Cuts the tile images of an action's frames, so paint draws them directly.
	 */
	public final void initAction(int action) {
		// Each action is cut once; a later call does nothing until releaseAction or setImage
		// clears it.
		if (cut[action] != null || image == null)
			return;
		short[][] seq = actions[action];
		Image[][] images = new Image[seq.length][];
		for (int s = 0; s < seq.length; s++) {
			// Cutting is done per step, so a frame that appears in several steps is cut once for
			// each of them.
			short[][] t = tiles[seq[s][0]];
			images[s] = new Image[t.length];
			for (int i = 0; i < t.length; i++)
				images[s][i] = Image.createRegion(image, t[i][0], t[i][1], t[i][2], t[i][3], 0);
		}
		cut[action] = images;
	}

	public final void releaseAction(int action) {
		cut[action] = null;
	}

	public final void initAllAction() {
		for (int a = 0; a < actions.length; a++)
			initAction(a);
	}

	public final void releaseAllAction() {
		for (int a = 0; a < cut.length; a++)
			cut[a] = null;
	}

	// ---- reference points

	public final int getReferencePointCount() {
		return refPoints[getSequenceFrame()].length;
	}

	public final int getReferencePointCount(int frame) {
		return refPoints[frame].length;
	}

	/** The x of reference point index of the current frame, on screen. */
	public final int getRefPixelX(int index) {
		return x + refPoints[getSequenceFrame()][index][0];
	}

	public final int getRefPixelY(int index) {
		return y + refPoints[getSequenceFrame()][index][1];
	}

	// ---- collision

	/** The x of collision box index of frame, on screen. */
	public final int getCollidesX(int frame, int index) {
		// Box offsets are added to the sprite position x, y, not to a position passed to paint.
		return x + boxes[frame][index][0];
	}

	public final int getCollidesY(int frame, int index) {
		return y + boxes[frame][index][1];
	}

	public final int getCollidesWidth(int frame, int index) {
		return boxes[frame][index][2];
	}

	public final int getCollidesHeight(int frame, int index) {
		return boxes[frame][index][3];
	}

	// the areas of the current frame with the sprite at (px, py): its collision boxes, or the
	// frame's bounds when it has none (or when useBounds)
	private int[][] areas(int px, int py, boolean useBounds) {
		int frame = getSequenceFrame();
		short[][] b = boxes[frame];
		// With useBounds, or for a frame without boxes, one rectangle covers all tiles, so a
		// sprite without boxes still collides by its drawn area.
		if (useBounds || b.length == 0) {
			int[] r = bounds(frame);
			return new int[][] { { px + r[0], py + r[1], r[2] - r[0], r[3] - r[1] } };
		}
		int[][] a = new int[b.length][];
		for (int i = 0; i < b.length; i++)
			a[i] = new int[] { px + b[i][0], py + b[i][1], b[i][2], b[i][3] };
		return a;
	}

	private static boolean intersects(int[][] a, int[][] b) {
		// Edges are exclusive, so rectangles that only touch do not overlap. Example: a at x 0
		// with width 10 and b at x 10 fail because 10 < 0 + 10 is false.
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b.length; j++)
				if (a[i][0] < b[j][0] + b[j][2] && b[j][0] < a[i][0] + a[i][2]
						&& a[i][1] < b[j][1] + b[j][3] && b[j][1] < a[i][1] + a[i][3])
					return true;
		return false;
	}

	/** Whether the collision areas of both sprites overlap; invisible sprites never collide. */
	public final boolean collidesWith(SpriteX other) {
		return collidesWith(other, other.x, other.y, 0);
	}

	/**
	 * Whether this sprite overlaps other placed at (ox, oy): by collision boxes when mode is 0,
	 * else by the frames' bounds.
	 */
	public final boolean collidesWith(SpriteX other, int ox, int oy, int mode) {
		if (!visible || !other.visible)
			return false;
		// Both sprites use the same mode, and the other sprite's areas are placed at (ox, oy), not
		// at its own position.
		return intersects(areas(x, y, mode != 0), other.areas(ox, oy, mode != 0));
	}

	/** Whether the collision areas overlap image drawn at (ix, iy). */
	public final boolean collidesWith(Image image, int ix, int iy) {
		return collidesWith(ix, iy, image.getWidth(), image.getHeight());
	}

	/** Whether the collision areas overlap the part (rx, ry, rw, rh) of image. */
	public final boolean collidesWith(Image image, int rx, int ry, int rw, int rh) {
		return collidesWith(rx, ry, Math.min(rw, image.getWidth()), Math.min(rh, image.getHeight()));
	}

	/** Whether the collision areas overlap the rectangle. */
	public final boolean collidesWith(int rx, int ry, int rw, int rh) {
		return collidesWith(rx, ry, rw, rh, x, y);
	}

	/** Whether the collision areas, with the sprite at (px, py), overlap the rectangle. */
	public final boolean collidesWith(int rx, int ry, int rw, int rh, int px, int py) {
		// Only this sprite's visibility is checked; the rectangle always counts.
		return visible && intersects(areas(px, py, false), new int[][] { { rx, ry, rw, rh } });
	}
}
