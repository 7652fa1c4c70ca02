package com.lannetra.d.ui;

/**
 * Draws a frame.
 * 
 */
public final class Frame extends Widget {
	/**
	 * Initialize a new Frame instance.
	 * 
	 * @param fWidth
	 *            content width
	 * @param fHeight
	 *            content height
	 */
	public Frame(int fWidth, int fHeight) {
		this.contentWidth = fWidth;
		this.contentHeight = fHeight;
		// Sizes are computed once here, while border, margin and padding are still 0. Example: 100
		// by 40 gives 102 by 45. Later size setters do not change them.
		this.width = this.contentWidth + (this.borderSize << 1)
				+ (this.marginSize << 1) + (this.paddingSize << 1) + 2;
		this.height = this.contentHeight + (this.borderSize << 1)
				+ (this.marginSize << 1) + (this.paddingSize << 1) + 2 + 3;
		this.customPainted = true;
		this.setFocusable(true);
	}

	/**
	 * Notifies the layout of a change.
	 */
	@Override
	public final void layout() {
		// setLayout must run first; the listener is not null-checked here or in shift.
		this.layout.onChange();
	}

	/**
	 * Passes the shift to the layout.
	 * 
	 * @param wd
	 *            horizontal amount
	 * @param hg
	 *            vertical amount
	 */
	@Override
	public final void shift(int wd, int hg) {
		this.layout.onScroll(wd, hg);
	}

	/**
	 * Sets the renderer of the Frame object.
	 * 
	 * @param renderer
	 *            The new renderer value
	 */
	public final void setRenderer(FrameRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Sets the layout attribute of the Frame object.
	 * 
	 * @param layout
	 *            The new layout value
	 */
	public final void setLayout(ScrollListener layout) {
		this.layout = layout;
	}

	/**
	 * Sets the margin size.
	 * 
	 * @param margin
	 *            margin size
	 */
	@Override
	public final void setMarginSize(int margin) {
		this.marginSize = margin;
	}

	/**
	 * Sets the padding size.
	 * 
	 * @param padding
	 *            padding size
	 */
	@Override
	public final void setPaddingSize(int padding) {
		this.paddingSize = padding;
	}

	/**
	 * Paints the frame with the renderer.
	 * 
	 * @param g
	 *            graphics to paint with
	 */
	@Override
	public final void paint(javax.microedition.graphics.Graphics g) {
		// Without a renderer nothing is painted; the pressed flag selects the focused variant.
		if (this.renderer != null) {
			if (this.pressed) {
				this.renderer.paintFocused(g);
			} else {
				this.renderer.paintNormal(g);
			}
		}
	}

	/**
	 * @return the padding size
	 */
	@Override
	public final int getPaddingSize() {
		return this.paddingSize;
	}

	/**
	 * @return the border size
	 */
	@Override
	public final int getBorderSize() {
		return this.borderSize;
	}

	/**
	 * @return the margin size
	 */
	@Override
	public final int getMarginSize() {
		return this.marginSize;
	}

	private FrameRenderer renderer;

	private ScrollListener layout;

	private int contentWidth;

	private int contentHeight;
}
