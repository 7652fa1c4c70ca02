package com.lannetra.d.geom;

import javax.microedition.graphics.Font;

/**
 * <b>公共字体类</b>
 * 
 */
public final class Fonts {
	// 系统小字体
	public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
	/**
	 * Built with size 0, the medium size between 8 and 16 of the other two.
	 */
	public static final Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 0);
	// 系统大字体
	public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 16);
}
