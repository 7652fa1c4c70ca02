package com.lannetra.d.ui;

/**
 * Basic Widget class
 * 
 * 
 */
public abstract class Widget extends
		Component implements WidgetListener {

	/**
	 * Computes the size of this widget.
	 */
	public abstract void layout();

	/**
	 * Grow the layout with the given size.
	 * 
	 * @param wd
	 *            horizontal amount
	 * @param hg
	 *            vertical amount
	 */
	public void shift(int wd, int hg) {
	}

	/**
	 * Sets the Listener attribute of the Widget object.
	 * 
	 * @param listener
	 *            The new Listener value
	 */
	public final void setListener(WidgetListener listener) {
		// Receives action 4 from handleAction; with null, those actions are reported unhandled.
		this.listener = listener;
	}

	/**
	 * Sets the font attribute of the Widget object.
	 * 
	 * @param f
	 *            The new font value
	 */
	public final void setFont(javax.microedition.graphics.Font f) {
		// Sizes are not recomputed until layout runs again.
		this.font = f;
	}

	/**
	 * Check if this should take action on next hit.
	 * 
	 * @param state
	 *            true if this should arm itself
	 */
	public final void setArmed(boolean state) {
		// Arming lets the next action 1 fire the listener once.
		this.armed = state;
	}

	/**
	 * Handle in focus events.
	 * 
	 * @param source
	 *            Is this a source event?
	 * @param action
	 *            Action
	 * @return <code>true</code> if this handled the event
	 */
	@Override
	public boolean handleAction(Widget source, int action) {
		// Action 1 reports handled only when armed and the listener returns true. Actions 2 and 3
		// and unknown actions always return false.
		boolean b = false;

		// 0 toggles focus and arms, 1 fires when armed, 2 presses,
		// 3 releases, 4 passes the action 4 to the listener
		if (action == 0) {
			// Toggles, so two 0 actions leave the focus as it was, but the widget stays armed.
			this.focused = !this.focused;
			this.armed = true;
			b = true;
		} else {
			if (1 == action) {
				if (this.armed) {
					// Disarmed before the listener call, so one arm fires at most once.
					this.armed = false;

					if (this.listener != null) {
						// The listener always gets action 4 with this widget as the source,
						// whatever action came in.
						b = this.listener.handleAction(this, 4);
					} else {
						b = false;
					}
				}
			} else {
				if (2 == action) {
					// Checks the flag from setFocusable.
					if (this.focusable) {
						this.pressed = true;
					}
				} else {
					if (3 == action) {
						// Releasing also disarms, so a following action 1 fires nothing until
						// another action 0.
						this.pressed = false;
						this.armed = false;
					} else {
						if (4 == action) {
							if (null != this.listener) {
								b = this.listener.handleAction(this, 4);
							} else {
								b = false;
							}
						}
					}
				}
			}
		}

		return b;
	}

	/**
	 * Sets the margin size.
	 * 
	 * @param margin
	 *            margin size
	 */
	public void setMarginSize(int margin) {
		// Takes effect on the next layout, since sizes are computed there.
		this.marginSize = margin;
	}

	/**
	 * Sets the padding size.
	 * 
	 * @param padding
	 *            padding size
	 */
	public void setPaddingSize(int padding) {
		this.paddingSize = padding;
	}

	/**
	 * Reads the look of this widget from the theme.
	 * 
	 * @param prefix
	 *            theme key prefix
	 */
	protected final void applyTheme(String prefix) {
		// Reads eleven keys of the form prefix:name, such as button:font. These overwrite earlier
		// setter values. Padding, indent and line spacing are not themed and keep their values.
		this.font = this.theme.getFont(prefix + ":font");
		this.fgColor = this.theme.getInt(prefix + ":fgcolor");
		this.bgColor = this.theme.getInt(prefix + ":bgcolor");
		this.focusedFgColor = this.theme.getInt(prefix
				+ ":focusedfgcolor");
		this.focusedBgColor = this.theme.getInt(prefix
				+ ":focusedbgcolor");
		this.fillBackground = this.theme.getBoolean(prefix
				+ ":fillbgcolor");
		this.fillFocusedBackground = this.theme.getBoolean(prefix
				+ ":fillfocusedbgcolor");
		this.borderSize = this.theme.getInt(prefix + ":bordersize");
		this.borderColor = this.theme.getInt(prefix + ":bordercolor");
		this.focusedBorderColor = this.theme.getInt(prefix
				+ ":focusedbordercolor");
		this.marginSize = this.theme.getInt(prefix + ":marginsize");
	}

	/**
	 * Releases the pressed state when the focus is lost.
	 */
	@Override
	protected void onBlur() {
		// Clears pressed, then lets Component clear the focused flag.
		this.pressed = false;
		super.onBlur();
	}

	/**
	 * Sets the Alpha attribute of the Widget object.
	 * 
	 * @param input
	 *            The new Alpha value
	 */
	@Override
	public final void setAlpha(int input) {
		this.alpha = input;
	}

	/**
	 * Sets the pressed state when the focus is gained.
	 */
	@Override
	protected void onFocus() {
		// Sets pressed, then runs Component.onFocus.
		this.pressed = true;
		super.onFocus();
	}

	/**
	 * Sets the FillBackground attribute of the Widget object.
	 * 
	 * @param state
	 *            The new FillBackground value
	 */
	public final void setFillBackground(boolean state) {
		this.fillBackground = state;
	}

	/**
	 * Sets the X attribute of the Widget object.
	 * 
	 * @param x
	 *            The new X value
	 */
	@Override
	public final void setX(int x) {
		this.x = x;
	}

	/**
	 * Gets the PaddingSize attribute of the Widget object.
	 * 
	 * @return The PaddingSize value
	 */
	public int getPaddingSize() {
		return this.paddingSize;
	}

	/**
	 * Sets the Y attribute of the Widget object.
	 * 
	 * @param y
	 *            The new Y value
	 */
	@Override
	public final void setY(int y) {
		this.y = y;
	}

	/**
	 * Sets the FillFocusedBackground attribute of the Widget object.
	 * 
	 * @param fillFocusedBackground
	 *            The new FillFocusedBackground value
	 */
	public final void setFillFocusedBackground(boolean fillFocusedBackground) {
		this.fillFocusedBackground = fillFocusedBackground;
	}

	/**
	 * Gets the BorderSize attribute of the Widget object.
	 * 
	 * @return The BorderSize value
	 */
	public int getBorderSize() {
		return this.borderSize;
	}

	/**
	 * Sets the LineSpacing attribute of the Widget object.
	 * 
	 * @param spacing
	 *            The new LineSpacing value
	 */
	public final void setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
	}

	/**
	 * Sets the Indent attribute of the Widget object.
	 * 
	 * @param pixels
	 *            The new Indent value
	 */
	public final void setIndent(int pixels) {
		this.indent = pixels;
	}

	/**
	 * Gets the CustomPainted attribute of the Widget object.
	 * 
	 * @return The CustomPainted value
	 */
	public final boolean isCustomPainted() {
		// Only Frame sets it: a Frame is painted by its renderer.
		return this.customPainted;
	}

	/**
	 * Gets the MarginSize attribute of the Widget object.
	 * 
	 * @return The MarginSize value
	 */
	public int getMarginSize() {
		return this.marginSize;
	}

	/**
	 * Gets the LineSpacing attribute of the Widget object.
	 * 
	 * @return The LineSpacing value
	 */
	public final int getLineSpacing() {
		return this.lineSpacing;
	}

	/**
	 * Sets the FgColor attribute of the Widget object.
	 * 
	 * @param color
	 *            The new FgColor value
	 */
	public final void setFgColor(int color) {
		this.fgColor = color;
	}

	/**
	 * Gets the Indent attribute of the Widget object.
	 * 
	 * @return The Indent value
	 */
	public final int getIndent() {
		return this.indent;
	}

	/**
	 * Sets the BgColor attribute of the Widget object.
	 * 
	 * @param color
	 *            The new BgColor value
	 */
	public final void setBgColor(int color) {
		this.bgColor = color;
	}

	/**
	 * Gets the FgColor attribute of the Widget object.
	 * 
	 * @return The FgColor value
	 */
	public final int getFgColor() {
		return this.fgColor;
	}

	/**
	 * Sets the FocusedFgColor attribute of the Widget object.
	 * 
	 * @param color
	 *            The new FocusedFgColor value
	 */
	public final void setFocusedFgColor(int color) {
		this.focusedFgColor = color;
	}

	/**
	 * Sets the FocusedBgColor attribute of the Widget object.
	 * 
	 * @param color
	 *            The new FocusedBgColor value
	 */
	public final void setFocusedBgColor(int color) {
		this.focusedBgColor = color;
	}

	/**
	 * Sets the BorderColor attribute of the Widget object.
	 * 
	 * @param color
	 *            The new BorderColor value
	 */
	public final void setBorderColor(int color) {
		this.borderColor = color;
	}

	/**
	 * Sets the BorderSize attribute of the Widget object.
	 * 
	 * @param size
	 *            The new BorderSize value
	 */
	public final void setBorderSize(int size) {
		// Takes effect on the next layout, since sizes are computed there.
		this.borderSize = size;
	}

	/**
	 * Gets the BgColor attribute of the Widget object.
	 * 
	 * @return The BgColor value
	 */
	public final int getBgColor() {
		return this.bgColor;
	}

	/**
	 * Gets the FocusedFgColor attribute of the Widget object.
	 * 
	 * @return The FocusedFgColor value
	 */
	public final int getFocusedFgColor() {
		return this.focusedFgColor;
	}

	/**
	 * Gets the FocusedBgColor attribute of the Widget object.
	 * 
	 * @return The FocusedBgColor value
	 */
	public final int getFocusedBgColor() {
		return this.focusedBgColor;
	}

	/**
	 * Gets the BorderColor attribute of the Widget object.
	 * 
	 * @return The BorderColor value
	 */
	public final int getBorderColor() {
		return this.borderColor;
	}

	/**
	 * Gets the FillBackground attribute of the Widget object.
	 * 
	 * @return The FillBackground value
	 */
	public final boolean isFillBackground() {
		return this.fillBackground;
	}

	/**
	 * Gets the FillFocusedBackground attribute of the Widget object.
	 * 
	 * @return The FillFocusedBackground value
	 */
	public final boolean isFillFocusedBackground() {
		return this.fillFocusedBackground;
	}

	/**
	 * Holds the arm state data
	 */
	protected boolean armed = false;

	/**
	 * Listener notified of actions
	 */
	protected WidgetListener listener;

	/**
	 * Label text
	 */
	protected String text;

	// Scheme support
	/**
	 * Font
	 */
	protected javax.microedition.graphics.Font font;

	/**
	 * Button and Choice paint with the plain colours when not pressed and with the focused ones
	 * while pressed.
	 */
	protected int fgColor;

	protected int bgColor;

	protected int focusedFgColor;

	protected int focusedBgColor;

	protected int borderColor;

	protected int focusedBorderColor;

	/**
	 * When false, Button and Choice skip the matching background fill.
	 */
	protected boolean fillBackground;

	protected boolean fillFocusedBackground;

	/**
	 * Border, margin and padding are each added twice, once per side, when widgets compute their
	 * size.
	 */
	protected int borderSize;

	protected int marginSize;

	protected int paddingSize;

	/**
	 * Button adds the indent to its width and insets label text by half of it.
	 */
	protected int indent;

	/**
	 * Button adds lineSpacing between wrapped lines and insets the first line by half of it.
	 */
	protected int lineSpacing;

	/**
	 * This flag determines whether this is in pressed state or not.
	 */
	protected boolean pressed = false;

	/**
	 * Flag indicating if a renderer paints this.
	 */
	protected boolean customPainted;
}
