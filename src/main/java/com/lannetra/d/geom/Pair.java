/*
 * Mutable holder binding two untyped values, read and written directly through its fields.
 */
package com.lannetra.d.geom;

public final class Pair  {
	// 第一个值
	public Object first;

	// 第二个值
	public Object second;

	public Pair(Object first, Object second) {
		super();
		this.first = first;
		this.second = second;
	}

}
