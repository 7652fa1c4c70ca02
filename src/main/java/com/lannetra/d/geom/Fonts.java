package com.lannetra.d.geom;

import javax.microedition.graphics.Font;

/**
 * <b>公共字体类</b>
 * 
 */
public final class Fonts {
	// 系统小字体
	public static final Font fontSmall = Font.getFont(0, 0, 8);
	/**
	 * Built with size 0, unlike the 8 and 16 of the other two.
	 */
	public static final Font fontNone = Font.getFont(0, 0, 0);
	// 系统大字体
	public static final Font fontLarge = Font.getFont(0, 0, 16);
}
