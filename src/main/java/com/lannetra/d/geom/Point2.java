/*
 * Mutable integer coordinate whose constructors both route through setLocation, so the no-argument
 * form starts at 0,0.
 */
package com.lannetra.d.geom;

/**
 * <b>坐标点，点</b>
 * <p>
 */
public class Point2  {
	public int x;

	public int y;

	public Point2() {
		this(0, 0);
	}

	public Point2(int x, int y) {
		setLocation(x, y);
	}

	public void setX(int X) {
		x = X;
	}

	public void setLocation(int X, int Y) {
		x = X;
		y = Y;
	}

	public void setY(int Y) {
		y = Y;
	}

	public String toString() {
		return getClass().getName() + " [x=" + x + ",y=" + y + "]";
	}

}
