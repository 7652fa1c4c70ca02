/*
 * Draws one frame of a grid image at its position and tests overlap. The frame index runs over the
 * sequence, rawFrame maps it to an image frame, and frameX and frameY turn that into a source
 * rectangle. The reference pixel and collision rectangle are mapped through mapX and mapY.
 * setImage and setTransform keep the reference pixel on screen by reading it, changing state, then
 * calling updateSize and setRefPixelPosition in that order. frameImage caches the transformed
 * frame and is cleared whenever the frame, image or transform changes.
 */
package javax.microedition.lcdui.game;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * An animated Layer: equal frames cut row by row from one image, shown in a frame sequence
 * (by default 0..n-1), with a reference pixel, a transform (0-7, the values Image.createRegion
 * takes) and collision tests against sprites and images.
 */
public final class Sprite extends Layer {

	private Image image;

	/**
	 * Untransformed frame size; Layer's width and height hold the size after the transform.
	 */
	private int frameWidth;

	private int frameHeight;

	/**
	 * Frames across times frames down: a 64x32 image with 16x16 frames has 4 * 2 = 8.
	 */
	private int rawFrameCount;

	/** An index into the frame sequence. */
	private int frame;

	/** The frame sequence given to setFrameSequence; null is the default 0..n-1. */
	private int[] sequence;

	/**
	 * Reference pixel in untransformed frame coordinates, mapped through the transform each time
	 * it is read.
	 */
	private int refX;

	private int refY;

	private int transform;

	private int collX;

	private int collY;

	private int collWidth;

	private int collHeight;

	/** The transformed current frame, made when first needed. */
	private Image frameImage;

	public Sprite(Image image) {
		this(image, image.getWidth(), image.getHeight());
	}

	public Sprite(Image image, int frameWidth, int frameHeight) {
		super(frameWidth, frameHeight);
		setImage(image, frameWidth, frameHeight);
	}

	public Sprite(Sprite s) {
		// frameImage is not copied, so the copy builds its own cached frame on first use; the
		// sequence array is shared, and this class never writes into it.
		super(s.width, s.height);
		image = s.image;
		frameWidth = s.frameWidth;
		frameHeight = s.frameHeight;
		rawFrameCount = s.rawFrameCount;
		frame = s.frame;
		sequence = s.sequence;
		refX = s.refX;
		refY = s.refY;
		transform = s.transform;
		collX = s.collX;
		collY = s.collY;
		collWidth = s.collWidth;
		collHeight = s.collHeight;
		x = s.x;
		y = s.y;
		visible = s.visible;
	}

	/**
	 * The reference pixel keeps its place on screen; the frame is kept unless the new image has
	 * fewer frames, and the collision rectangle becomes the whole frame.
	 */
	public final void setImage(Image img, int frameWidth, int frameHeight) {
		// Frames must tile the image exactly, so a 50-pixel-wide image rejects a frame width of
		// 16.
		if (frameWidth < 1 || frameHeight < 1 || img.getWidth() % frameWidth != 0
				|| img.getHeight() % frameHeight != 0) {
			throw new IllegalArgumentException();
		}
		// Read before any field changes, since the mapping depends on the old frame size and
		// transform.
		int rx = getRefPixelX();
		int ry = getRefPixelY();
		image = img;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		rawFrameCount = (img.getWidth() / frameWidth) * (img.getHeight() / frameHeight);
		if (frame >= rawFrameCount) {
			frame = 0;
		}
		collX = 0;
		collY = 0;
		collWidth = frameWidth;
		collHeight = frameHeight;
		updateSize();
		// Runs after updateSize, so the position is worked out against the new frame size.
		setRefPixelPosition(rx, ry);
	}

	public final int getFrame() {
		return frame;
	}

	public final void setFrame(int sequenceIndex) {
		if (sequenceIndex < 0 || sequenceIndex >= getFrameSequenceLength()) {
			throw new IndexOutOfBoundsException("Frame " + sequenceIndex);
		}
		frame = sequenceIndex;
		// Dropping the cached image makes the next paint or pixel test cut the new frame.
		frameImage = null;
	}

	public final void nextFrame() {
		setFrame((frame + 1) % getFrameSequenceLength());
	}

	public final void prevFrame() {
		// The length is added before subtracting so that 0 wraps to the last frame: (0 + 4 - 1) %
		// 4 = 3.
		setFrame((frame + getFrameSequenceLength() - 1) % getFrameSequenceLength());
	}

	public final int getFrameSequenceLength() {
		return sequence == null ? rawFrameCount : sequence.length;
	}

	/** The sequence lists raw frame indexes; null goes back to the default. The frame becomes 0. */
	public final void setFrameSequence(int[] sequence) {
		// Cloning keeps later edits to the caller's array from changing the sequence.
		this.sequence = sequence == null ? null : sequence.clone();
		setFrame(0);
	}

	public final int getRawFrameCount() {
		return rawFrameCount;
	}

	public final void defineReferencePixel(int x, int y) {
		refX = x;
		refY = y;
	}

	public final int getRefPixelX() {
		return x + refMappedX();
	}

	public final int getRefPixelY() {
		return y + refMappedY();
	}

	public final void setRefPixelPosition(int x, int y) {
		// Inverse of getRefPixelX: moves the top-left corner so the mapped reference pixel lands
		// on (x, y).
		this.x = x - refMappedX();
		this.y = y - refMappedY();
	}

	/** Where the reference pixel lies in the transformed frame. */
	private int refMappedX() {
		// Mapping both corners of the pixel and taking the smaller gives its top-left after the
		// transform: with a 10-wide mirrored frame, refX 3 maps to 7 and 4 maps to 6, so the
		// offset is 6.
		return Math.min(mapX(refX, refY), mapX(refX + 1, refY + 1));
	}

	private int refMappedY() {
		return Math.min(mapY(refX, refY), mapY(refX + 1, refY + 1));
	}

	/**
	 * The reference pixel stays where it is on screen.
	 */
	public final void setTransform(int transform) {
		// Only 0 to 7 pass; 8 or -1 set bits outside the low three and throw.
		if ((transform & ~7) != 0) {
			throw new IllegalArgumentException();
		}
		int rx = getRefPixelX();
		int ry = getRefPixelY();
		this.transform = transform;
		frameImage = null;
		updateSize();
		setRefPixelPosition(rx, ry);
	}

	public final void defineCollisionRectangle(int x, int y, int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException();
		}
		collX = x;
		collY = y;
		collWidth = width;
		collHeight = height;
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		if (transform == 0) {
			// Untransformed frames draw straight from the source image without building
			// frameImage.
			g.drawRegion(image, frameX(), frameY(), frameWidth, frameHeight, x, y, 0x10 | 4);
		} else {
			g.drawImage(frameImage(), x, y, 0x10 | 4);
		}
	}

	public final boolean collidesWith(Sprite s, boolean pixelLevel) {
		if (!visible || !s.visible) {
			return false;
		}
		int[] a = collisionRect();
		int[] b = s.collisionRect();
		return collides(a, b, pixelLevel ? s : null, null, 0, 0, pixelLevel);
	}

	public final boolean collidesWith(Image image, int x, int y, boolean pixelLevel) {
		if (!visible) {
			return false;
		}
		int[] b = { x, y, x + image.getWidth(), y + image.getHeight() };
		return collides(collisionRect(), b, null, image, x, y, pixelLevel);
	}

	/**
	 * Intersects rectangle a (this sprite) with b; at pixel level, a pixel counts where both this
	 * sprite and the other sprite or image have a non-transparent pixel.
	 */
	private boolean collides(int[] a, int[] b, Sprite other, Image img, int ix, int iy,
			boolean pixelLevel) {
		int left = Math.max(a[0], b[0]);
		int top = Math.max(a[1], b[1]);
		int right = Math.min(a[2], b[2]);
		int bottom = Math.min(a[3], b[3]);
		// Rectangles are half-open, so ones that only touch at an edge do not collide.
		if (left >= right || top >= bottom) {
			return false;
		}
		if (!pixelLevel) {
			return true;
		}
		int w = right - left;
		int h = bottom - top;
		// Both buffers cover just the overlap with row stride w, so index i is the same screen
		// pixel in each.
		int[] mine = new int[w * h];
		int[] theirs = new int[w * h];
		frameImage().getRGB(mine, w, left - x, top - y, w, h);
		if (other != null) {
			other.frameImage().getRGB(theirs, w, left - other.x, top - other.y, w, h);
		} else {
			img.getRGB(theirs, w, left - ix, top - iy, w, h);
		}
		for (int i = 0; i < mine.length; i++) {
			// The top byte is alpha; any non-zero alpha counts as solid.
			if ((mine[i] >>> 24) != 0 && (theirs[i] >>> 24) != 0) {
				return true;
			}
		}
		return false;
	}

	/** The transformed collision rectangle on screen: left, top, right, bottom. */
	private int[] collisionRect() {
		int x1 = mapX(collX, collY);
		int y1 = mapY(collX, collY);
		int x2 = mapX(collX + collWidth, collY + collHeight);
		int y2 = mapY(collX + collWidth, collY + collHeight);
		// Clamping keeps the rectangle inside the transformed frame, so an oversized collision
		// rectangle acts as the whole frame.
		int left = Math.max(0, Math.min(x1, x2));
		int top = Math.max(0, Math.min(y1, y2));
		int right = Math.min(width, Math.max(x1, x2));
		int bottom = Math.min(height, Math.max(y1, y2));
		return new int[] { x + left, y + top, x + right, y + bottom };
	}

	private Image frameImage() {
		if (frameImage == null) {
			frameImage = Image.createRegion(image, frameX(), frameY(), frameWidth, frameHeight,
					transform);
		}
		return frameImage;
	}

	private int frameX() {
		// Frames are numbered row by row: with four 16x16 frames per row, raw frame 5 is column 1,
		// row 1, at (16, 16).
		return (rawFrame() % (image.getWidth() / frameWidth)) * frameWidth;
	}

	private int frameY() {
		return (rawFrame() / (image.getWidth() / frameWidth)) * frameHeight;
	}

	private int rawFrame() {
		return sequence == null ? frame : sequence[frame];
	}

	private void updateSize() {
		frameImage = null;
		// Transforms 4 to 7 include a quarter turn, so a 16x32 frame becomes 32 wide and 16 high.
		boolean turned = transform >= 4;
		width = turned ? frameHeight : frameWidth;
		height = turned ? frameWidth : frameHeight;
	}

	/** X of frame point (px, py) after the transform, within the transformed frame. */
	private int mapX(int px, int py) {
		// Rotate 90 sends (px, py) to (frameHeight - py, px); in a 10x20 frame, (2, 5) goes to
		// (15, 2).
		switch (transform) {
		case 2: // mirror
		case 3: // rotate 180
			return frameWidth - px;
		case 5: // rotate 90
		case 7: // mirror, rotate 90
			return frameHeight - py;
		case 4: // mirror, rotate 270
		case 6: // rotate 270
			return py;
		default: // none, mirror rotate 180
			return px;
		}
	}

	/** Y of frame point (px, py) after the transform, within the transformed frame. */
	private int mapY(int px, int py) {
		switch (transform) {
		case 1: // mirror, rotate 180
		case 3: // rotate 180
			return frameHeight - py;
		case 6: // rotate 270
		case 7: // mirror, rotate 90
			return frameWidth - px;
		case 4: // mirror, rotate 270
		case 5: // rotate 90
			return px;
		default: // none, mirror
			return py;
		}
	}
}
