package com.lannetra.d.geom;

import javax.microedition.graphics.i;

/**
 * <b>公共字体类</b>
 * 
 */
public final class Fonts {
	// 系统小字体
	public static final i fontSmall = i.a(0, 0, 8);
	/**
	 * Built with size 0, unlike the 8 and 16 of the other two.
	 */
	public static final i fontNone = i.a(0, 0, 0);
	// 系统大字体
	public static final i fontLarge = i.a(0, 0, 16);
}
