package com.lannetra.d.ui;

import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;

/**
 * Choice
 *
 */
public final class Choice extends Widget {
	/**
	 * Initialize a new Choice instance.
	 *
	 * @param w  minimum width
	 * @param tt items to choose from
	 */
	public Choice(int w, String[] tt) {
		// itemWidth starts at w + 6 and grows to the widest item, measured through
		// javax.microedition.graphics.Font.getDefault() rather than the themed font.
		this.sidePadding = 8;
		this.arrowSize = 8;
		// 33 sets bits 32 and 1 but not 8 or 4, so items are drawn through the centred branch
		// until this changes.
		this.alignment = 33;
		this.applyTheme("choice");
		this.width = w;
		this.itemWidth = w + 6;
		this.items = tt;

		for (int i = 0; i < tt.length; i++) {
			int sw = javax.microedition.graphics.Font.getDefault().stringWidth(tt[i]);
			this.itemWidth = (sw > this.itemWidth) ? sw : this.itemWidth;
		}

		// Uses the font set by applyTheme above, so applyTheme must run first.
		this.itemHeight = this.font.getHeight();
		this.setFocusable(true);
	}

	/**
	 * Initialize a new instance.
	 *
	 * @param w   minimum width
	 * @param ico icons to choose from
	 */
	public Choice(int w, javax.microedition.graphics.Image[] ico) {
		// itemWidth and itemHeight grow to the largest icon. itemHeight starts at 0, so an empty
		// array leaves it at 0 and itemWidth at w + 6.
		this.sidePadding = 8;
		this.arrowSize = 8;
		this.alignment = 33;
		this.applyTheme("choice");
		this.width = w;
		this.itemWidth = w + 6;
		this.itemIcons = ico;

		for (int i = 0; i < this.itemIcons.length; i++) {
			this.itemWidth = (ico[i].getWidth() > this.itemWidth)
				? ico[i].getWidth() : this.itemWidth;
			this.itemHeight = (ico[i].getHeight() > this.itemHeight)
				? ico[i].getHeight() : this.itemHeight;
		}

		this.setFocusable(true);
	}

	/**
	 * Computes the size from the item size.
	 */
	@Override
	public final void layout() {
		// Example: itemWidth 50, border 1, margin 2 and padding 0 give 50 + 2 + 4 + 0 + 4 = 60,
		// then the side padding adds 16 for 76.
		this.width = this.itemWidth + (this.borderSize << 1)
			+ (this.marginSize << 1)
			+ (this.paddingSize << 1) + 4;
		this.height = this.itemHeight + (this.borderSize << 1)
			+ (this.marginSize << 1) + (this.paddingSize << 1)
			+ 4;
		// Leaves sidePadding on each side for the arrows drawn in paint.
		this.width += this.sidePadding << 1;
	}

	/**
	 * Sets the SelectedIndex attribute of the Choice object.
	 *
	 * @param tt The new SelectedIndex value
	 */
	public final void setSelectedIndex(int tt) {
		// Clamps to 0..count-1, so stepping past either end stays on the end item. Text items win
		// over icons when both exist; an empty list gives -1.
		tt = Math.max(0, tt);
		int count = (this.items != null) ? this.items.length : this.itemIcons.length;
		this.selectedIndex = Math.min(count - 1, tt);
	}

	/**
	 * Grow the layout with the given size.
	 *
	 * @param wd width to add
	 * @param hg unused
	 */
	@Override
	public final void shift(int wd, int hg) {
		// layout recomputes width from itemWidth, so the final width is the grown itemWidth plus
		// the decoration.
		this.width += wd;
		this.itemWidth += wd;
		this.layout();
	}

	/**
	 * Moves the selection on actions 2 and 5 while focused.
	 *
	 * @param ev input event
	 * @return true if the event was handled
	 */
	@Override
	public final boolean handleInput(Entity ev) {
		// Only idle events count, and the action id is carried in the y value: 2 selects the
		// previous item, 5 the next; anything else goes to the handler.
		if (this.focused && ev.isIdle()) {
			if (2 == ev.getY()) {
				this.setSelectedIndex(this.selectedIndex - 1);
				return true;
			} else {
				if (5 == ev.getY()) {
					this.setSelectedIndex(this.selectedIndex + 1);
					return true;
				}
			}
		}

		return super.handleInput(ev);
	}

	/**
	 * Takes the focus on a press.
	 *
	 * @param ev pointer position
	 * @return true if the event was handled
	 */
	@Override
	public final boolean handlePointer(Position ev) {
		boolean b = false;

		// A press only sets focused; other actions go to Component, which returns false.
		if (ev.isPressed()) {
			this.focused = true;
			b = true;
		} else {
			b = super.handlePointer(ev);
		}

		return b;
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
	public final boolean handleAction(Widget source, int action) {
		// The base action logic runs first, so focus toggles and presses still apply; while
		// focused every action counts as handled.
		boolean b = super.handleAction(source, action);

		if (this.focused && !b) {
			b = true;
		}

		return b;
	}

	/**
	 * @return the selected item text
	 */
	public final String getSelectedItem() {
		return this.items[this.selectedIndex];
	}

	/**
	 * Paints this choice.
	 *
	 * @param g graphics to paint with
	 */
	@Override
	public final void paint(javax.microedition.graphics.Graphics g) {
		int posX = this.x;
		int posY = this.y;
		// A label, when present, shifts the box right by its width plus 3.
		int posX2 = posX + this.sidePadding;

		// Draw label
		if ((this.text != null) && (this.text.length() > 0)) {
			if (this.pressed) {
				g.setColor(this.focusedFgColor);
				g.drawString(this.text, posX2, posY, 0);
			} else {
				g.setColor(this.fgColor);
				g.drawString(this.text, posX2, posY, 0);
			}

			posX2 += this.font.stringWidth(this.text) + 3;
		}

		// Draw widget
		if (this.focused) {
			g.setColor(this.focusedBorderColor);
			g.fillRect(posX2, posY, this.itemWidth, this.itemHeight);

			if (this.fillBackground) {
				g.setColor(this.focusedBgColor);
				g.fillRect(posX2 + this.borderSize, posY + this.borderSize,
					this.itemWidth - (this.borderSize << 1),
					this.itemHeight - (this.borderSize << 1));
			}
		} else {
			if (this.pressed) {
				g.setColor(this.focusedBorderColor);
				g.fillRect(posX2, posY, this.itemWidth, this.itemHeight);

				if (this.fillBackground) {
					g.setColor(this.focusedBgColor);
					g.fillRect(posX2 + this.borderSize, posY + this.borderSize,
						this.itemWidth - (this.borderSize << 1),
						this.itemHeight - (this.borderSize << 1));
				}
			} else {
				g.setColor(this.borderColor);
				g.drawRect(posX2, posY, this.itemWidth, this.itemHeight);

				if (this.fillBackground) {
					g.setColor(this.bgColor);
					g.fillRect(posX2 + this.borderSize, posY + this.borderSize,
						this.itemWidth - (this.borderSize << 1),
						this.itemHeight - (this.borderSize << 1));
				}
			}
		}

		// Paint item; alignment bit 8 places it right, 4 left, 1 centred
		if ((this.itemIcons != null) && (this.itemIcons[this.selectedIndex] != null)) {
			if ((this.alignment & 8) > 0) {
				g.drawImage(this.itemIcons[this.selectedIndex],
					posX2 + this.itemWidth + 4, posY + this.itemHeight,
					this.alignment);
			} else {
				if ((this.alignment & 4) > 0) {
					g.drawImage(this.itemIcons[this.selectedIndex],
						posX2 + 4, posY + this.itemHeight,
						this.alignment);
				} else {
					if ((this.alignment & 1) > 0) {
						g.drawImage(this.itemIcons[this.selectedIndex],
							posX2 + (this.itemWidth >> 1), posY + this.itemHeight,
							this.alignment);
					}
				}
			}
		} else {
			if (this.pressed) {
				g.setColor(this.focusedFgColor);
			} else {
				g.setColor(this.fgColor);
			}

			if ((this.alignment & 8) > 0) {
				g.drawString(this.items[this.selectedIndex],
					posX2 + this.itemWidth + 4, posY + this.itemHeight,
					this.alignment);
			} else {
				if ((this.alignment & 4) > 0) {
					g.drawString(this.items[this.selectedIndex],
						posX2 + 4, posY + this.itemHeight,
						this.alignment);
				} else {
					if ((this.alignment & 1) > 0) {
						g.drawString(this.items[this.selectedIndex],
							posX2 + (this.itemWidth >> 1), posY + this.itemHeight,
							this.alignment);
					}
				}
			}
		}

		// Draw arrows
		int yc = posY + (this.itemHeight / 2);
		// Each arrow's tip lies sidePadding beyond the box edge plus border, and its base sits at
		// that edge, spanning arrowSize around the vertical centre; with 8 that is 4 above and 4
		// below.
		int x1 = posX2 - this.borderSize - this.sidePadding;
		int x2 = (posX2 + this.borderSize + this.itemWidth) + this.sidePadding;

		int px1 = x1 + this.sidePadding;
		int py1 = yc - (this.arrowSize / 2);
		int px2 = x1 + this.sidePadding;
		int py2 = yc + (this.arrowSize / 2);
		g.drawTriangle(x1, yc, px1, py1, px2, py2);

		px1 = x2 - this.sidePadding;
		py1 = yc - (this.arrowSize / 2);
		px2 = x2 - this.sidePadding;
		py2 = yc + (this.arrowSize / 2);
		g.drawTriangle(x2, yc, px1, py1, px2, py2);
	}

	/**
	 * Drops the focus.
	 */
	@Override
	protected final void onBlur() {
		// Overrides Widget.onBlur without calling it, so pressed is not cleared here.
		this.focused = false;
	}

	/**
	 * Takes the focus.
	 */
	@Override
	protected final void onFocus() {
		this.focused = true;
	}

	private int selectedIndex;

	private int sidePadding;

	private int arrowSize;

	private int alignment;

	private int itemWidth;

	private int itemHeight;

	private javax.microedition.graphics.Image[] itemIcons;

	private String[] items;
}
