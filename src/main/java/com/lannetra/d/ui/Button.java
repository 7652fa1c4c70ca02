package com.lannetra.d.ui;

import com.lannetra.d.geom.Fonts;
import com.lannetra.log.StringUtils;
import java.util.Vector;

/**
 * Button
 * 
 */
public final class Button extends Widget {
	/**
	 * Initialize a new Button instance.
	 * 
	 * @param w
	 *            text width
	 * @param text
	 *            label text
	 */
	public Button(int w, String text) {
		this(w, text, Fonts.fontSmall);
	}

	/**
	 * The theme is applied before the font is set, so the given font replaces the themed one. No
	 * icon is set, so paint draws the wrapped label.
	 */
	private Button(int w, String text, javax.microedition.graphics.Font f) {
		this.labelLines = null;
		this.applyTheme("button");
		this.text = text;
		this.font = f;
		this.itemWidth = w;
		this.itemHeight = this.font.getHeight();
		this.lineSpacing = 4;
		this.indent = 4;
		this.setFocusable(true);
	}

	/**
	 * Initialize a new instance.
	 * 
	 * @param img
	 *            image icon
	 */
	public Button(javax.microedition.graphics.Image img) {
		// Both icons start as the same image, so the button looks alike pressed or not until a
		// setter changes one. With no text, layout wraps nothing and paint draws the icon.
		this.labelLines = null;
		this.applyTheme("button");
		this.unfocusedIcon = img;
		this.focusedIcon = img;
		this.itemWidth = this.unfocusedIcon.getWidth();
		this.itemHeight = this.unfocusedIcon.getHeight();
		this.lineSpacing = 4;
		this.indent = 4;
		this.setFocusable(true);
	}

	/**
	 * Height left for the content inside borders, margins and padding.
	 * 
	 * @return the content height
	 */
	private int getContentHeight() {
		// Removes the same decoration that layout adds to itemHeight, so after layout this is itemHeight
		// plus the height of any extra wrapped lines. Used to centre icons vertically.
		return this.height
				- ((this.borderSize << 1) + (this.marginSize << 1)
						+ (this.paddingSize << 1) + this.lineSpacing + 3);
	}

	/**
	 * Computes the size and wraps the label text.
	 */
	@Override
	public final void layout() {
		// Example: itemWidth 80, border 1, margin 2, padding 0 and indent 4 give 80 + 2 + 4 + 0 + 4 =
		// 90.
		this.width = this.itemWidth + ((this.borderSize << 1) + (this.marginSize << 1)
				+ (this.paddingSize << 1) + this.indent);

		// The extra 3 is matched in getContentHeight and in the background height drawn by paint.
		this.height = this.itemHeight + (this.borderSize << 1) + (this.marginSize << 1)
				+ (this.paddingSize << 1) + this.lineSpacing + 3;

		if (this.text != null) {

			// Wraps to itemWidth, the content width, not the outer width.
			Vector lines = StringUtils.wrapText(this.text, this.font,
					this.itemWidth, 0);
			this.labelLines = new String[lines.size()];
			lines.copyInto(this.labelLines);

			// Each line after the first adds lineSpacing plus font.getHeight(); a single line leaves
			// the height unchanged.
			this.height = this.height + (lines.size() - 1)
					* (this.lineSpacing + this.font.getHeight());
		}
	}

	/**
	 * Grows the content width by the given amount.
	 * 
	 * @param wd
	 *            width to add
	 * @param hg
	 *            unused
	 */
	@Override
	public final void shift(int wd, int hg) {
		// Layout reruns so the label is rewrapped to the wider content and the height follows the
		// new line count; hg is ignored.
		this.itemWidth += wd;
		this.layout();
	}

	/**
	 * Sets the UnfocusedIcon attribute of the Button object.
	 * 
	 * @param img
	 *            The new UnfocusedIcon value
	 */
	public final void setUnfocusedIcon(javax.microedition.graphics.Image img) {
		this.unfocusedIcon = img;
	}

	/**
	 * Paints this button.
	 * 
	 * @param g
	 *            graphics to paint with
	 */
	@Override
	public final void paint(javax.microedition.graphics.Graphics g) {
		int posX = this.x + this.marginSize;
		int posY = this.y + this.marginSize;
		int posX2 = posX + this.paddingSize;
		int posY2 = posY + this.paddingSize;

		// The pressed flag, not the focused flag, picks the focused colours and icons.
		if (this.pressed) {

			if (this.fillFocusedBackground) {
				g.setColor(this.focusedBgColor);
				g.fillRoundRect(posX2, posY2, width, height - 3 - marginSize
						- paddingSize, 4, 4);
			}

			if (this.focusedSideIcon != null) {
				g.drawImage(this.focusedSideIcon,
						posX2 + (this.width - this.focusedSideIcon.getWidth() >> 1),
						posY2,
						0);
			}

			if (this.focusedIcon != null) {
				g.drawImage(this.focusedIcon,
						(posX2 + ((this.width - this.focusedIcon.getWidth()) >> 1)),
						posY2 + ((this.getContentHeight() - this.focusedIcon.getHeight()) >> 1),
						0);
			} else {
				g.setFont(this.font);
				g.setColor(this.focusedFgColor);

				// labelLines is filled only by layout, so layout must run before a text button is
				// painted.
				for (int i = 0; i < this.labelLines.length; i++) {
					// Each line is inset by half the indent and half the line spacing; the next
					// line moves down by font.getHeight() plus lineSpacing.
					int stx = posX2 + this.indent / 2;
					int sty = posY2 + this.lineSpacing / 2;
					g.drawString(this.labelLines[i], stx, sty, 0);
					posY2 += this.font.getHeight() + this.lineSpacing;
				}
			}
		} else {
			if (this.fillBackground) {
				g.setColor(this.bgColor);
				g.fillRoundRect(posX2, posY2, width, height - 3 - marginSize
						- paddingSize, 4, 4);
			}

			if (this.unfocusedSideIcon != null) {
				g.drawImage(this.unfocusedSideIcon,
						posX2 + (this.width - this.unfocusedSideIcon.getWidth() >> 1),
						posY2,
						0);
			}

			if (this.unfocusedIcon != null) {
				g.drawImage(this.unfocusedIcon,
						(posX2 + ((this.width - this.unfocusedIcon.getWidth()) >> 1)),
						posY2 + ((this.getContentHeight() - this.unfocusedIcon.getHeight()) >> 1),
						0);
			} else {
				g.setFont(this.font);

				g.setColor(this.fgColor);
				for (int i = 0; i < this.labelLines.length; i++) {
					int stx = posX2 + this.indent / 2;
					int sty = posY2 + this.lineSpacing / 2;
					g.drawString(this.labelLines[i], stx, sty, 0);
					posY2 += this.font.getHeight() + this.lineSpacing;
				}
			}
		}
	}

	/**
	 * Sets the FocusedIcon attribute of the Button object.
	 * 
	 * @param img
	 *            The new FocusedIcon value
	 */
	public final void setFocusedIcon(javax.microedition.graphics.Image img) {
		this.focusedIcon = img;
	}

	/**
	 * Sets the UnfocusedSideImage attribute of the Button object.
	 * 
	 * @param sideImage
	 *            The new UnfocusedSideImage value
	 */
	public final void setUnfocusedSideIcon(javax.microedition.graphics.Image sideImage) {
		this.unfocusedSideIcon = sideImage;
	}

	/**
	 * Sets the FocusedSideImage attribute of the Button object.
	 * 
	 * @param sideImage
	 *            The new FocusedSideImage value
	 */
	public final void setFocusedSideIcon(javax.microedition.graphics.Image sideImage) {
		this.focusedSideIcon = sideImage;
	}

	private String[] labelLines;

	private int itemWidth;

	private int itemHeight;

	private javax.microedition.graphics.Image unfocusedIcon;

	private javax.microedition.graphics.Image focusedIcon;

	private javax.microedition.graphics.Image unfocusedSideIcon;

	private javax.microedition.graphics.Image focusedSideIcon;
}
