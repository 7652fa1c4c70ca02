/*
 * Adds a size to the inherited point to form an axis-aligned rectangle, with constructors and
 * setBounds going through setLocation and setSize. The static and instance point tests count the
 * far edges as inside, so a rectangle at 0,0 of size 10 by 10 contains both 0,0 and 10,10.
 */
package com.lannetra.d.geom;

/**
 * <b>矩形</b>
 */
public class Rectangle extends Point2 {

	/**
	 * 宽
	 */
	public int width;

	/**
	 * 高
	 */
	public int height;

	public Rectangle() {
		this(0, 0, 0, 0);
	}

	public Rectangle(int x, int y, int width, int height) {
		super(x, y);
		setSize(width, height);
	}

	/**
	 * 判断一个点是否在矩形内
	 * 
	 * @param px
	 *            点x
	 * @param py
	 *            点y
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 * @return 点在矩形内部返回true;否则返回false;
	 */
	public static boolean containsPoint(int px, int py, int x, int y,
			int width, int height) {
		// Tests passed bounds rather than this instance's fields, with both edges counted: px 5
		// against x 0 and width 5 is inside.
		boolean r = px >= x && px <= x + width;
		r = r && py >= y && py <= y + height;
		return r;
	}

	public final void setBounds(int x, int y, int width, int height) {
		setLocation(x, y);
		setSize(width, height);
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Same inclusive test as isInside, with the comparisons in a different order.
	 */
	public boolean contains(int px, int py) {
		return px >= x && py >= y && px <= x + width && py <= y + height;
	}

	/**
	 * 判断一个点是否在矩形内部
	 * 
	 * @param px
	 *            点x
	 * @param py
	 *            点y
	 * @return 点在矩形内部返回true; 否则返回false;
	 */
	public final boolean isInside(int px, int py) {
		boolean r = px >= x && px <= x + width;
		r = r && py >= y && py <= y + height;
		return r;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String toString() {
		return getClass().getName() + " [x=" + x + ",y=" + y + ",width="
				+ width + ",height=" + height + "]";
	}

}
