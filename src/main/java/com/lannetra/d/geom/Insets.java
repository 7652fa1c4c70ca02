/*
 * Holds four mutable padding amounts and sums them per axis; with left 2 and right 3,
 * getHorizontalSum gives 5, and the no-argument constructor gives all zeros.
 */
package com.lannetra.d.geom;

public final class Insets {

	/**
	 * 左内边距
	 */
	public int left;

	/**
	 * 顶内边距
	 */
	public int top;

	/**
	 * 右内边距
	 */
	public int right;

	/**
	 * 底内边距
	 */
	public int bottom;

	public Insets() {
		this(0, 0, 0, 0);
	}

	public Insets(int left, int top, int right, int bottom) {
		this.top = top;
		this.left = left;
		this.right = right;
		this.bottom = bottom;
	}

	public final int getVerticalSum() {
		return top + bottom;
	}

	public final int getHorizontalSum() {
		return left + right;
	}

	public final String toString() {

		return getClass().getName() + " [left=" + left + ",top=" + top
				+ ",right=" + right + ",bottom=" + bottom + "]";
	}
}
