/*
 * Wraps its text into lines that fit the width its layout mode allows, sizes itself from those
 * lines and paints them top to bottom. applyAttributes2 reads font, colours and gaps from the
 * style and calls setText, which clears the lines and refreshes. measure then rewraps through
 * wrapLines, which fills lines, maxLineWidth and totalHeight for the height step and drawLines to
 * read. The shadow flag reserves 4 extra pixels of width and switches painting to outlined text.
 */
package com.lannetra.ui.widget;

import com.lannetra.log.StringUtils;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Text leaf rendered as a multi-line string.
 * <p>
 * Style properties: text, typeface, textStyle, textSize, textColor,
 * colorFocusedForeground, vgap, hgap.
 */
public class TextView extends BaseView2 {

	/**
	 * Font parameters from the style, passed as given to Font.getFont; their defaults are 0, 0 and
	 * 8.
	 */
	private int textStyle;
	private int typeface;
	private int textSize;
	/**
	 * Null until the first setText, in which case drawLines paints nothing; an empty array also
	 * draws nothing.
	 */
	protected String[] lines = null;
	protected boolean shadow;
	/**
	 * Written only by wrapLines for non-empty text, and read by measure right after that call.
	 */
	private int maxLineWidth;
	private int totalHeight;

	/**
	 * Uses the style name "TextView"; the three-argument constructor takes any other name.
	 */
	public TextView(ResourceRegistry registry, Style attributes) {
		this(registry, "TextView", attributes);
	}

	public TextView(ResourceRegistry registry, String styleName, Style attributes) {
		super(registry, styleName, attributes);
	}

	/**
	 * Splits text into lines for maxWidth and records the widest line and the summed height. Each
	 * line counts the font height plus vGap, so 3 lines with getHeight() of 12 and vgap 2 give 42.
	 * For "", the lines are empty and maxLineWidth and totalHeight keep their previous values.
	 */
	private void wrapLines(final int maxWidth) {
		if ("".equals(text)) {
			lines = new String[0];
		} else {
			// The same Vector is copied into lines and then walked for the metrics, so both see
			// the same strings in the same order.
			Vector ret = StringUtils.wrapText(text, super.font, maxWidth, 0);
			lines = new String[ret.size()];
			ret.copyInto(lines);
			maxLineWidth = 0;
			totalHeight = 0;
			for (Enumeration e = ret.elements(); e.hasMoreElements();) {
				String str = (String) e.nextElement();
				maxLineWidth = Math.max(maxLineWidth, super.font.stringWidth(str));
				totalHeight += super.font.getHeight() + super.vGap;
			}
		}
	}

	public final boolean isShadow() {
		return shadow;
	}

	@Override
	protected void measure(int maxWidth, int maxHeight) {
		// -1: fill the available size, -2: wrap the content
		if (state.width == -2) {
			// Border, padding and 4 more when shadowed are reserved around the wrapped text.
			int extraSize = super.getBorderPaddingWidth() + (shadow ? 4 : 0);
			ViewGroup vp = getContainer();
			// Inside a ScrollView with orientation 0 the width limit is lifted. Integer.MAX_VALUE
			// minus the reserve does not overflow.
			if ((vp instanceof ScrollView) && ((ScrollView) vp).getOrientation() == 0)
				maxWidth = Integer.MAX_VALUE;
			// With maxWidth 200, border and padding of 10 and a shadow, the text wraps at 186 and
			// the content width becomes the widest wrapped line.
			wrapLines(maxWidth - extraSize);
			super.setContentWidth(maxLineWidth);
		} else if (state.width == -1) {
			wrapLines(maxWidth - super.getBorderPaddingWidth() - (shadow ? 4 : 0));
			// Fill mode wraps to the same reduced width but takes the whole maxWidth as its own
			// width.
			super.setWidth(maxWidth);
		} else {
			// The content width is read only after setWidth has applied the fixed width.
			super.setWidth(state.width);
			int w = getContentWidth() - (shadow ? 4 : 0);
			// The wrap width never drops below twice font.getSize(); a getSize() of 6 gives a floor
			// of 12.
			wrapLines(w < super.font.getSize() << 1 ? super.font.getSize() << 1 : w);
		}
		if (state.height == -2) {
			// Wrap height uses totalHeight from the wrapLines call above, so the width branch must
			// run first.
			super.setContentHeight(totalHeight);
		} else if (state.height == -1) {
			// Fill and fixed heights do not depend on totalHeight or on how many lines were
			// wrapped.
			super.setHeight(maxHeight);
		} else {
			super.setHeight(state.height);
		}
		super.validate();
	}

	@Override
	protected void applyAttributes2(Style attributes) {
		textStyle = attributes.getInt("textStyle", 0);
		typeface = attributes.getInt("typeface", 0);
		textSize = attributes.getInt("textSize", 8);
		String text = attributes.getString("text", "");
		// The font is set before setText, because setText triggers a refresh that wraps lines with
		// it.
		javax.microedition.graphics.Font font = javax.microedition.graphics.Font.getFont(textStyle, typeface, textSize);
		super.setFont(font);
		setText(text);
		int foregroundColor = attributes.getInt("textColor", 0x000000);
		int focusedForegroundColor = attributes.getInt("colorFocusedForeground", 0xFF);
		super.setForegroundColor(foregroundColor);
		super.setFocusedForegroundColor(focusedForegroundColor);
		// The gaps are read as numbers first; the string form is checked only for its "%" suffix.
		super.vGap = attributes.getInt("vgap", 0);
		super.hGap = attributes.getInt("hgap", 0);
		// A gap written with a trailing "%" scales by font.getHeight(). vgap 50% with getHeight() of
		// 14 gives 7. A gap of 0 skips the check.
		if (super.vGap != 0 && attributes.getString("vgap", "dip").toLowerCase().endsWith("%"))
			super.vGap = (super.vGap * font.getHeight()) / 100;
		if (super.hGap != 0 && attributes.getString("hgap", "dip").toLowerCase().endsWith("%"))
			super.hGap = (super.hGap * font.getHeight()) / 100;
	}

	@Override
	protected final void paintContent(javax.microedition.graphics.Graphics g) {
		// paintContent tests text and drawLines tests lines, so both must be non-null for anything
		// to be drawn.
		if (text != null)
			drawLines(g);
	}

	protected void drawLines(javax.microedition.graphics.Graphics g) {
		if (lines != null) {
			// The colour is set once per paint for all lines; a selected view uses the focused
			// colour.
			if (selected) {
				g.setColor(focusedForegroundColor);
			} else {
				g.setColor(foregroundColor);
			}
			g.setFont(font);
			int lineHeight = font.getHeight();
			// Drawing starts at x 0 and y 0 of the given graphics, with anchor 0 for plain lines.
			int top = 0;
			for (int i = 0; i < lines.length; i++) {
				// Shadowed lines go through UIUtil.drawOutlinedText with a fixed outline colour
				// that changes when selected.
				if (shadow) {
					if (selected) {
						UIUtil.drawOutlinedText(g, 0, top, lines[i], 0xd25618);
					} else {
						UIUtil.drawOutlinedText(g, 0, top, lines[i], 0x1672d7);
					}
				} else {
					g.drawString(lines[i], 0, top, 0);
				}
				// The line pitch matches the height summed in wrapLines.
				top += lineHeight + vGap;
			}
		}
	}

	@Override
	public void setText(String text) {
		// A null text is treated as the empty string, which wrapLines handles without calling
		// wrapText.
		if (text == null)
			text = "";
		// refresh reapplies the style, which calls setText again. That call returns without
		// refreshing once the text equals getText().
		if (!text.equals(super.getText())) {
			// Writing the new text into the style first means the reapply during refresh reads the
			// same text and stops at the equality check.
			getAttributes().setString("text", text, false);
			super.setText(text);
			// The old lines are dropped until the next measure wraps the new text.
			lines = new String[0];
			super.refresh();
		}
	}

	/**
	 * Changing the shadow does not refresh; the 4-pixel reserve and outlined drawing take effect
	 * at the next measure and paint.
	 */
	public final void setShadow(boolean shadow) {
		this.shadow = shadow;
	}
}
