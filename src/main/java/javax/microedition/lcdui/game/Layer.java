/*
 * Base of Sprite and TiledLayer, holding position, size and a visibility flag; the fields are
 * package-private so the subclasses resize by writing width and height directly.
 */
package javax.microedition.lcdui.game;

import javax.microedition.graphics.Graphics;

/**
 * A visual element with a position, a size and a visibility; Sprite and TiledLayer extend it.
 */
public abstract class Layer {

	int x;

	int y;

	int width;

	int height;

	/**
	 * New layers are visible; both subclass paint methods return at once when this is false.
	 */
	boolean visible = true;

	Layer(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Moves relative to the current position: (10, 5) moved by (-3, 2) ends at (7, 7).
	 */
	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return visible;
	}

	public abstract void paint(Graphics g);
}
