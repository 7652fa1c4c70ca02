/*
 * Static drawing helpers for the UI: clip saving and restoring, wrapped and outlined text,
 * gradient images, tiling, and frames built from corner images plus filled strips. A static
 * initializer loads five normal and five alternate corner images and two title-bar tiles through
 * loadImage, leaving null wherever a resource fails. drawPanel, drawDialogFrame and drawTitleBar
 * then paint from those arrays and fields.
 */
package com.lannetra.d.geom;

import com.lannetra.log.Logger;
import com.lannetra.log.StringUtils;
import com.lannetra.ui.widget.BaseView2;

import java.util.Vector;

import javax.microedition.graphics.Font;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class UIUtil {
	static {
		Logger.getLogger("UIUtil");
	}

	/**
	 * 计算两点之间距离的平方
	 */
	public static int distanceSquared(int x1, int y1, int x2, int y2) {
		// Skips the square root so callers compare against a squared radius; points 0,0 and 3,4
		// give 25.
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}

	/**
	 * 绘制文字，超出宽度时自动换行
	 * 
	 * @return 绘制的文字高度
	 */
	public static int drawWrappedText(Graphics g, String text, int color,
			Font font, int width) {
		g.setColor(color);
		g.setFont(font);

		// Text that fits is drawn once at x 4, y 0, and the result is the bare font height without
		// the 2-pixel line gap.
		if (font.stringWidth(text) <= width) {
			g.drawString(text, 4, 0, 0);
			return font.getHeight();
		}
		else {
			Vector lines = StringUtils.wrapText(text, font, width, 0);

			// Each wrapped line advances by the font height plus 2, so three lines in a 12-pixel
			// font return 42.
			int lineHeight = font.getHeight() + 2;
			int y = 0;

			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				g.drawString(line, 4, y, 0);
				y += lineHeight;
			}
			return y;
		}
	}

	public static Rectangle setClipTo(Graphics g, BaseView2 component) {
		// Captures the clip in force before narrowing it to the component's content area at the
		// origin, so the caller can restore it afterwards with setClipRect.
		Rectangle rect = new Rectangle(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.intersectClip(0, 0, component.getContentWidth(), component.getContentHeight());
		return rect;
	}

	/**
	 * 创建渐变色图片
	 */
	public static Image createGradientImage(int width, int height, int r1,
			int r2, int g1, int g2, int b1, int b2, int alpha,
			boolean horizontal) {
		Image image = Image.createImage(width, height);
		int[] rgb = new int[width * height];
		image.getRGB(rgb, width, 0, 0, width, height);
		int deltaR = r2 - r1;
		int deltaG = g2 - g1;
		int deltaB = b2 - b1;
		// Modulo binds before the shift, so alpha 128 lands as 0x80000000 in the top byte and 256
		// becomes 0.
		alpha = alpha % 256 << 24;

		// When horizontal is set the colour steps along x, otherwise along y. The end colour is
		// never reached: with r1=0, r2=255 and width 256, the last column gets 254.
		if (horizontal) {
			for (int i = 0; i < width; i++) {
				int r = (deltaR * i / width + r1) % 256 << 16;
				int g = (deltaG * i / width + g1) % 256 << 8;
				int b = (deltaB * i / width + b1) % 256;
				for (int j = 0; j < height; j++) {
					rgb[width * j + i] = alpha | r | g | b;
				}
			}
		}
		else {
			for (int j = 0; j < height; j++) {

				int r = (deltaR * j / height + r1) % 256 << 16;
				int g = (deltaG * j / height + g1) % 256 << 8;
				int b = (deltaB * j / height + b1) % 256;
				for (int i = 0; i < width; i++) {
					rgb[j * width + i] = alpha | r | g | b;
				}
			}
		}
		return Image.createFromRGB(rgb, width, height, true);
	}

	public static Image loadImage(String path) {
		Image image = null;
		try {
			// A path without the .png suffix gets it appended; any load failure is swallowed and
			// yields null.
			if (!path.endsWith(".png"))
				path += ".png";
			image = Image.createFromResource(path);
		}
		catch (Exception e) {
		}
		return image;
	}

	private static String[] cornerNames = { "tl", "tr", "br", "bl", "ct" };

	private static String[] cornerNamesAlt = { "tl2", "tr2", "br2", "bl2", "ct2" };

	private static final Image[] cornerImages = new Image[cornerNames.length];

	private static final Image[] cornerImagesAlt = new Image[cornerNamesAlt.length];

	static {
		try {
			// Indexes follow the name arrays: 0 top-left, 1 top-right, 2 bottom-right, 3
			// bottom-left, which is how the frame painters pick their corners.
			for (int i = 0; i < cornerImages.length; i++) {
				cornerImages[i] = loadImage("/res/ui/" + cornerNames[i]);
				cornerImagesAlt[i] = loadImage("/res/ui/" + cornerNamesAlt[i]);
			}
			topBackground = loadImage("/res/ui/bg_t");
			bottomBackground = loadImage("/res/ui/bg_b");
		}
		catch (Exception e) {
		}
	}

	public static void drawDialogFrame(Graphics g, int width, int height) {
		paintDialogFrame(g, 0, 0, width, height);
	}

	public static void drawDialogFrameAt(Graphics g, int x, int y, int width,
			int height) {
		paintDialogFrame(g, x, y, width, height);
	}

	private static void paintDialogFrame(Graphics g, int x, int y, int width,
			int height) {
		// Corners are taken as 10 by 10. The fill covers a top and a bottom strip between the
		// corners plus a full-width middle band, so width 100 and height 60 give strips 80 wide
		// and a middle 40 high.
		int arcWidth = 10;
		int arcHeight = 10;
		int colorBg = 0xAA7B00;
		// 左上
		g.drawImage(cornerImagesAlt[0], x, y, 0);
		// 左下
		g.drawImage(cornerImagesAlt[3], x, y + height - arcHeight, 0);
		// 右上
		g.drawImage(cornerImagesAlt[1], x + width - arcWidth, y, 0);
		// 右下
		g.drawImage(cornerImagesAlt[2], x + width - arcWidth, y + height
				- arcHeight, 0);
		g.setColor(colorBg);
		g.fillRect(x + arcWidth, y, width - arcWidth * 2, arcHeight);
		g.fillRect(x + arcWidth, y + height - arcHeight, width - arcWidth * 2,
				arcHeight);
		g.fillRect(x, y + arcHeight, width, height - arcHeight * 2);
	}

	public static void drawBorder(Graphics g, int color, int x, int y,
			int width, int height) {
		// Moving the origin back by one and growing the size by one puts all four lines just
		// outside the given area: x 10 with width 20 draws vertical lines at 9 and 30.
		x -= 1;
		y -= 1;
		width += 1;
		height += 1;

		g.setColor(color);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y, x, y + height);
		g.drawLine(x + width, y, x + width, y + height);
		g.drawLine(x, y + height, x + width, y + height);
	}

	public static void drawOutlinedText(Graphics g, int x, int y, String text,
			int color) {
		// Draws the text eight times in the outline colour at each one-pixel offset, then once in
		// white on top.
		g.setColor(color);
		g.drawString(text, x - 1, y - 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		g.drawString(text, x + 1, y + 1, 0);
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, 0);
	}

	public static void setClipRect(Graphics g, Rectangle rect) {
		g.setClip(rect.x, rect.y, rect.width, rect.height);
	}

	public static void tileImage(Graphics g, Image image, int x, int y,
			int rows, int cols) {
		int w = image.getWidth();
		int h = image.getHeight();

		// Rows step down by the image height and columns right by the image width, starting from
		// x, y.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				g.drawImage(image, j * w + x, i * h + y, 0);
			}
		}
	}

	public static boolean rectsIntersect(int x1, int y1, int width1,
			int height1, int x2, int y2) {
		// Checks the rectangle against an area anchored at 0,0 whose far corner is x2, y2; x1 -5
		// with width1 10 and x2 100 passes horizontally.
		return x1 + width1 > 0 && x1 < x2 && y1 + height1 > 0 && y1 < y2;
	}

	private static Image topBackground;

	private static Image bottomBackground;

	public static void drawTitleBar(Graphics g, int width, int height) {
		int bw = topBackground.getWidth();
		int bh = topBackground.getHeight();
		// Rounds the tile count up so a partial tile covers the remainder: width 100 with 30-pixel
		// tiles needs 4.
		int columns = width / bw + (width % bw > 0 ? 1 : 0);
		// The middle band leaves out a top and a bottom strip, both sized by the top tile's
		// height, which also places the bottom tiles.
		int h = height - (topBackground.getHeight() << 1);
		for (int i = 0; i < columns; i++) {
			g.drawImage(topBackground, i * bw, 0, 0);
			g.drawImage(bottomBackground, i * bw, height - bh, 0);
		}
		g.setColor(0x0090FF);
		g.fillRect(0, bh, width, h);
	}

	public static void drawPanel(Graphics g, int x, int y, int width, int height) {
		// Same layout as the dialog frame, but with the primary corner set and a different fill
		// colour.
		int arcWidth = 10;
		int arcHeight = 10;
		int colorBg = 0x0E53A0;
		// 左上
		g.drawImage(cornerImages[0], x, y, 0);
		// 左下
		g.drawImage(cornerImages[3], x, y + height - arcHeight, 0);
		// 右上
		g.drawImage(cornerImages[1], x + width - arcWidth, y, 0);
		// 右下
		g.drawImage(cornerImages[2], x + width - arcWidth, y + height
				- arcHeight, 0);
		g.setColor(colorBg);
		g.fillRect(x + arcWidth, y, width - arcWidth * 2, arcHeight);
		g.fillRect(x + arcWidth, y + height - arcHeight, width - arcWidth * 2,
				arcHeight);
		g.fillRect(x, y + arcHeight, width, height - arcHeight * 2);
	}

	public static void fillArea(Graphics g, int width, int height) {
		g.setColor(0x0081FF);
		g.fillRect(0, 0, width, height);
	}
}
