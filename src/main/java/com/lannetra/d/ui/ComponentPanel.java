/*
 * Shows a list of widgets from an ItemContainer in a fixed-size panel that scrolls vertically,
 * moves keyboard focus to the nearest item in a direction, and paints only the items inside the
 * viewport. Items keep content coordinates, and scrollOffset (from -scrollRange to 0) is added to
 * them for painting and hit testing. refreshVisibleItems caches the items that cross the viewport.
 * The directional searches, painting and pointer hit tests all read that cache, so every offset
 * change must be followed by a refresh, either from the scroll helpers or from syncOverlay.
 * layout() must run after items are added: it computes scrollRange, shows or drops the scroll bar
 * and fills the cache. Before that the cache is empty and navigation finds nothing.
 */
package com.lannetra.d.ui;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;
import com.lannetra.gui.layout.LayoutItem;
import com.lannetra.d.geom.Point2;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.ks.core.layout.Alignment;
import com.lannetra.theme.ThemeStore;
import com.lannetra.viewer.Scene;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 可滚动面板。管理列表条目、焦点与滚动条。
 */
public final class ComponentPanel extends Component {
	/**
	 * How far the content can scroll, in pixels: content height minus panel height, plus twice
	 * barWidth when the focus rectangle is shown. It is set by layout and changed by
	 * addScrollRange, and 0 means everything fits.
	 */
	protected int scrollRange;
	private int scrollBase = 0;
	private ScrollBar overlay;
	/**
	 * Vertical shift added to every item's y when painting and hit testing. The scroll helpers
	 * keep it between -scrollRange and 0, so a negative value means the content has moved up to
	 * reveal lower items.
	 */
	int scrollOffset = 0;
	private int contentHeight = 0;
	private int anchorX;
	private boolean focusRectVisible = true;
	private boolean scrollBarEnabled = true;
	private int anchorY;
	private boolean enabled = true;
	private int backgroundColor = 0xFFFFFF;
	private boolean fillBackground = true;
	private int barWidth = 1;
	private int alignment = 20;
	/**
	 * Offset seen by the last syncOverlay call. It starts at 0 because scrollOffset is declared
	 * and initialised before it.
	 */
	private int lastScrollOffset = this.scrollOffset;
	/**
	 * Content width left after reserving the scroll bar column and one pixel; a vertical overlay
	 * is placed at barSize + 1.
	 */
	private int barSize;
	private int viewHeight;
	private ItemContainer itemList;
	private ThemeStore resources;
	private int focusRectColor;
	private int scrollStepPx;
	private int scrollWidth;
	private DragHandler dragHandler;
	/**
	 * Items crossing the viewport at the current offset, in container order. refreshVisibleItems
	 * replaces this vector rather than editing it.
	 */
	private Vector visibleItems;

	public ComponentPanel(int x, int y, int width, int height, int barWidth) {
		this.setBounds(x, y, width, height);
		// For example, width 200 and a scrollbar:barsize of 8 give a content width of 191.
		barSize = width - 1 - PlatformApp.getResources().getInt("scrollbar:barsize");
		viewHeight = height;
		itemList = new ItemContainer(barSize, viewHeight);
		super.setHandler(itemList);
		resources = PlatformApp.getResources();
		focusRectColor = resources.getInt("panel:focusedrect:color");
		focusRectVisible = resources.getBoolean("panel:focusedrect:visible");
		scrollStepPx = resources.getInt("panel:scrollstep");
		scrollWidth = barWidth;
		dragHandler = new DragHandler();
		visibleItems = new Vector();
	}

	public ComponentPanel(Scene scene, int width, int height) {
		// Centres the panel in the scene. Shift binds looser than minus, so a 240-wide scene and
		// width 200 give x = 20. The final 1 makes layout show a vertical bar.
		this(scene.getWidth() - width >> 1, scene.getHeight() - height >> 1, width, height, 1);
	}

	private Widget focusedItem() {
		return itemList.getItem(itemList.getFocusIndex());
	}

	/**
	 * With nothing to scroll, this is a plain index move. Otherwise it looks for the nearest
	 * visible item below. If there is none, it first scrolls a step and retries, then falls back
	 * to the next index, and returns false only when nothing changed.
	 */
	private boolean moveFocusDown() {
		if (scrollRange <= 0) {
			return itemList.moveNext();
		} else {
			Widget old = focusedItem();
			Widget next = nearestItemBelow(old);
			if (next == null && scrollRange > 0) {
				if (isIndexVisible(itemList.getFocusIndex())) {
					// Scrolling reveals lower content, so the search is repeated from the
					// still-focused item against the refreshed cache.
					if (scrollUp(scrollStepPx)) {
						Widget near = nearestItemBelow(focusedItem());
						if (near != null) {
							scrollToItem(near);
						}
						return true;
					}
					if (itemList.moveNext()) {
						next = focusedItem();
						// moveNext reporting success without changing the focused widget counts as
						// no move.
						if (next == old) {
							next = null;
						}
					}
					if (next != null) {
						scrollToItem(next);
						return true;
					}
				} else {
					// The focused item is off screen, so focus jumps back to whichever visible
					// item lies closest to it.
					Widget near = nearestItem(old);
					if (near != null) {
						scrollToItem(near);
						return true;
					}
					scrollUp(scrollStepPx);
					return true;
				}
			} else if (old != next) {
				if (next != null) {
					scrollToItem(next);
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Mirrors moveFocusDown, searching to the right and scrolling sideways through scrollBaseUp.
	 * There is no separate path for scrollRange <= 0: a missing neighbour with a non-null focused
	 * item still reaches the final branch and returns true.
	 */
	private boolean moveFocusRight() {
		Widget old = focusedItem();
		Widget next = nearestItemRight(old);
		if (next == null && scrollRange > 0) {
			if (isIndexVisible(itemList.getFocusIndex())) {
				if (scrollBaseUp(scrollStepPx)) {
					Widget near = nearestItemRight(focusedItem());
					if (near != null) {
						scrollToItem(near);
					}
					return true;
				}
				if (itemList.moveNext()) {
					next = focusedItem();
					if (next == old) {
						next = null;
					}
				}
				if (next != null) {
					scrollToItem(next);
					return true;
				}
			} else {
				Widget near = nearestItem(old);
				if (near != null) {
					scrollToItem(near);
					return true;
				}
				scrollBaseUp(scrollStepPx);
				return true;
			}
		} else if (old != next) {
			if (next != null) {
				scrollToItem(next);
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirrors moveFocusDown: it searches above and scrolls the content down to reveal earlier
	 * items.
	 */
	private boolean moveFocusUp() {
		if (scrollRange <= 0) {
			return itemList.movePrevious();
		} else {
			Widget old = focusedItem();
			Widget next = nearestItemAbove(old);
			if (next == null && scrollRange > 0) {
				if (isIndexVisible(itemList.getFocusIndex())) {
					if (scrollDown(scrollStepPx)) {
						Widget near = nearestItemAbove(focusedItem());
						if (near != null) {
							scrollToItem(near);
						}
						return true;
					}
					if (itemList.movePrevious()) {
						next = focusedItem();
						if (next == old) {
							next = null;
						}
					}
					if (next != null) {
						scrollToItem(next);
						return true;
					}
				} else {
					Widget near = nearestItem(old);
					if (near != null) {
						scrollToItem(near);
						return true;
					}
					scrollDown(scrollStepPx);
					return true;
				}
			} else if (old != next && next != null) {
				scrollToItem(next);
				return true;
			}
			return false;
		}
	}

	/**
	 * Tests each item, shifted by scrollOffset, against the container's width and height through
	 * UIUtil.rectsIntersect. Null entries are never added.
	 */
	private void refreshVisibleItems() {
		Vector visible = new Vector();
		Enumeration en = itemList.elements();
		while (en.hasMoreElements()) {
			Widget item = (Widget) en.nextElement();
			int vw = itemList.getWidth();
			int vh = itemList.getHeight();
			boolean intersects = false;
			if (item != null) {
				int absY = item.y + this.scrollOffset;
				intersects = UIUtil.rectsIntersect(item.x, absY, item.getWidth(), item.getHeight(), vw, vh);
			}
			if (intersects) {
				visible.addElement(item);
			}
		}
		visibleItems = visible;
	}

	/**
	 * Moves focus to target. If the index changed and target lies outside the viewport, it scrolls
	 * one step toward it: down when its top is above 0, up when it starts at or below the bottom.
	 * It returns the new index only when that scroll happened, and otherwise returns the starting
	 * index even though focus moved.
	 */
	private int scrollToItem(Widget target) {
		int startIndex = itemList.getFocusIndex();
		int endIndex = itemList.focusItem(target);
		boolean moved = false;
		if (startIndex != endIndex) {
			if (target != null) {
				int absY = target.y + this.scrollOffset;
				boolean inside = UIUtil.rectsIntersect(target.x, absY, target.getWidth(), target.getHeight(),
						itemList.getWidth(), itemList.getHeight());
				if (!inside) {
					if (absY < 0) {
						scrollDown(scrollStepPx);
					} else if (absY >= itemList.getHeight()) {
						scrollUp(scrollStepPx);
					}
					syncOverlay();
					moved = true;
				}
			}
			if (moved) {
				return endIndex;
			}
		}
		return startIndex;
	}

	/**
	 * Compares the centre of item with the top-left corner of each focusable visible item. With a
	 * null item the reference is (0,0), which picks the item nearest the top-left. Ties keep the
	 * first item found.
	 */
	private Widget nearestItem(Widget item) {
		int cx = 0, cy = 0;
		new FocusHelper();
		if (item != null) {
			cx = item.x + (item.getWidth() >> 1);
			cy = item.y + (item.getHeight() >> 1);
		}
		Enumeration en = visibleItems.elements();
		Widget result = null;
		int minDist = Integer.MAX_VALUE;
		while (en.hasMoreElements()) {
			Widget other = (Widget) en.nextElement();
			if (other != item && FocusHelper.isFocusable(other)) {
				int d2 = UIUtil.distanceSquared(cx, cy, other.x, other.y);
				if (d2 < minDist) {
					minDist = d2;
					result = other;
				}
			}
		}
		return result;
	}

	/**
	 * Measures from the middle of item's left edge and accepts items whose x is left of it. Items
	 * after item in container order are only considered when none before it qualified.
	 */
	private Widget nearestItemLeft(Widget item) {
		int cx = 0, cy = 0;
		new FocusHelper();
		if (item != null) {
			cx = item.x;
			cy = item.y + (item.getHeight() >> 1);
		}
		Enumeration en = visibleItems.elements();
		Widget result = null;
		int minDist = Integer.MAX_VALUE;
		while (en.hasMoreElements()) {
			Widget other = (Widget) en.nextElement();
			if (other == item) {
				// 遇到当前条目时，若已找到候选则停止搜索
				if (result != null) {
					break;
				}
				continue;
			}
			if (other.x < cx && FocusHelper.isFocusable(other)) {
				int d2 = UIUtil.distanceSquared(cx, cy, other.x, other.y);
				if (d2 < minDist) {
					minDist = d2;
					result = other;
				}
			}
		}
		return result;
	}

	/**
	 * Only items starting at or right of item's right edge qualify.
	 */
	private Widget nearestItemRight(Widget item) {
		// Measures from the middle of the right edge to each candidate's top-left corner.
		int cx = 0, cy = 0;
		new FocusHelper();
		if (item != null) {
			cx = item.x + item.getWidth();
			cy = item.y + (item.getHeight() >> 1);
		}
		Enumeration en = visibleItems.elements();
		Widget result = null;
		int minDist = Integer.MAX_VALUE;
		while (en.hasMoreElements()) {
			Widget other = (Widget) en.nextElement();
			if (other != item && other.x >= cx && FocusHelper.isFocusable(other)) {
				int d2 = UIUtil.distanceSquared(cx, cy, other.x, other.y);
				if (d2 < minDist) {
					minDist = d2;
					result = other;
				}
			}
		}
		return result;
	}

	/**
	 * Measures from item's top-left corner, and only items whose top is strictly higher qualify.
	 */
	private Widget nearestItemAbove(Widget item) {
		int cx = 0, cy = 0;
		new FocusHelper();
		if (item != null) {
			cx = item.x;
			cy = item.y;
		}
		Enumeration en = visibleItems.elements();
		Widget result = null;
		int minDist = Integer.MAX_VALUE;
		while (en.hasMoreElements()) {
			Widget other = (Widget) en.nextElement();
			if (other != item && other.y < cy && FocusHelper.isFocusable(other)) {
				int d2 = UIUtil.distanceSquared(cx, cy, other.x, other.y);
				if (d2 < minDist) {
					minDist = d2;
					result = other;
				}
			}
		}
		return result;
	}

	/**
	 * The reference row is item's last pixel row: an item at y = 10 with height 20 gives cy = 29,
	 * so candidates must start at y 30 or lower down.
	 */
	private Widget nearestItemBelow(Widget item) {
		int cx = 0, cy = 0;
		new FocusHelper();
		if (item != null) {
			cx = item.x;
			cy = item.y + item.getHeight() - 1;
		}
		Enumeration en = visibleItems.elements();
		Widget result = null;
		int minDist = Integer.MAX_VALUE;
		while (en.hasMoreElements()) {
			Widget other = (Widget) en.nextElement();
			if (other != item && other.y > cy && FocusHelper.isFocusable(other)) {
				int d2 = UIUtil.distanceSquared(cx, cy, other.x, other.y);
				if (d2 < minDist) {
					minDist = d2;
					result = other;
				}
			}
		}
		return result;
	}

	/**
	 * Lowers the offset by delta, clamped only at -scrollRange. For example, range 50, offset -40
	 * and step 16 give -50. It returns true and refreshes the cache only when the offset actually
	 * changed.
	 */
	private boolean scrollUp(int delta) {
		int old = this.scrollOffset;
		this.scrollOffset = Math.max(-scrollRange, this.scrollOffset - delta);
		if (old != this.scrollOffset) {
			refreshVisibleItems();
			return true;
		}
		return false;
	}

	/**
	 * Clamps to both ends: offset -10 plus a step of 16 gives 0, not 6.
	 */
	private boolean scrollDown(int delta) {
		int old = this.scrollOffset;
		this.scrollOffset = Math.max(-scrollRange, Math.min(0, this.scrollOffset + delta));
		if (old != this.scrollOffset) {
			refreshVisibleItems();
			return true;
		}
		return false;
	}

	/**
	 * Nothing is painted with scrollBase, so there is no sideways range: it stays 0 and both helpers
	 * report no scroll, letting the callers fall back to the previous or next item.
	 */
	private boolean scrollBaseUp(int delta) {
		int old = this.scrollBase;
		this.scrollBase = Math.max(0, this.scrollBase - delta);
		if (old != this.scrollBase) {
			refreshVisibleItems();
			return true;
		}
		return false;
	}

	private boolean scrollBaseDown(int delta) {
		int old = this.scrollBase;
		this.scrollBase = Math.min(0, this.scrollBase + delta);
		if (old != this.scrollBase) {
			refreshVisibleItems();
			return true;
		}
		return false;
	}

	public final int getScrollStep() {
		return scrollStepPx;
	}

	public final int getScrollRange() {
		return scrollRange;
	}

	public final int getOverlayWidth() {
		// Reports 0 when no scroll bar exists.
		return this.overlay != null ? this.overlay.getWidth() : 0;
	}

	public final void clearItems() {
		if (itemList.layout != null) {
			itemList.layout.reset();
		}
		itemList.clear();
	}

	public final void clearOverlay() {
		overlay = null;
		// The drag handler is detached along with the bar, so pointer events go back to item hit
		// testing.
		dragHandler.detach();
	}

	/**
	 * Creates a bar only when none exists. Orientation 1 places it right of the content column and
	 * 2 places it below the view, and any other value creates nothing. An existing bar is kept
	 * whatever orientation is passed.
	 */
	public final void showOverlay(int orientation) {
		if (overlay == null) {
			if (orientation == 1) {
				overlay = new ScrollBar((byte) 1, viewHeight);
				overlay.setLocation(barSize + 1, 0);
			} else if (orientation == 2) {
				overlay = new ScrollBar((byte) 2, viewHeight);
				overlay.setLocation(0, viewHeight + 1);
			}
		}
		dragHandler.attach(this, overlay);
	}

	public final void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	public final void setFocusItem(Widget item) {
		itemList.addItem(item);
	}

	public final void setLayout(LayoutItem layout) {
		itemList.setLayout(layout);
	}

	public final void setScrollBarEnabled(boolean flag) {
		scrollBarEnabled = flag;
	}

	public final void setEnabled(boolean flag) {
		enabled = flag;
	}

	/**
	 * Restores the caller's clip on exit. Unfocused items are drawn first and the focused one
	 * last, so its border is not painted over.
	 */
	public final synchronized void paintContent(javax.microedition.graphics.Graphics g) {
		if (enabled) {
			if (dragHandler != null) {
				dragHandler.update();
			}
			// 保存原裁剪区
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// 裁剪到面板区域
			g.intersectClip(0, 0, this.width, this.height);
			if (fillBackground) {
				g.setColor(backgroundColor);
				g.fillRect(0, 0, this.width, this.height);
			}
			if (!visibleItems.isEmpty()) {
				Widget focused = itemList.getFocusedItem();
				Enumeration en = visibleItems.elements();
				while (en.hasMoreElements()) {
					Widget item = (Widget) en.nextElement();
					if (item != null && focused != item) {
						// paintItem draws at item.y, so y is shifted into view coordinates for the
						// call and restored right after. Layout and hit testing rely on content
						// coordinates.
						int oldY = item.y;
						int newY = this.scrollOffset + oldY;
						// Skips items wholly above or below the panel, even though the cache
						// already filters by intersection.
						if (newY <= this.height && item.getHeight() + newY >= 0) {
							item.y = newY;
							ItemContainer.paintItem(g, item);
							item.y = oldY;
						}
					}
				}
			}
			Widget focused = itemList.getFocusedItem();
			if (focused != null) {
				int oldY = focused.y;
				int newY = this.scrollOffset + oldY;
				if (newY <= itemList.getHeight() && focused.getHeight() + newY >= 0) {
					focused.y = newY;
					ItemContainer.paintItem(g, focused);
					focused.y = oldY;
					if (focusRectVisible) {
						// focused.y is back in content coordinates here, so the offset is added
						// again. The size minus one keeps the border inside the item.
						UIUtil.drawBorder(g, focusRectColor, focused.x, focused.y + this.scrollOffset,
								focused.getWidth() - 1, focused.getHeight() - 1);
					}
				}
			}
			if (overlay != null) {
				try {
					// The overlay is drawn relative to the anchor and clipped to its own bounds.
					// finally undoes the translation even if painting throws.
					g.translate(anchorX, anchorY);
					g.setClip(overlay.x, overlay.y, overlay.width, overlay.height);
					overlay.paint(g);
				} finally {
					g.translate(-anchorX, -anchorY);
				}
			}
			// 恢复原裁剪区
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public final void setOverlayImages(javax.microedition.graphics.Image arrowUp, javax.microedition.graphics.Image arrowDown,
			javax.microedition.graphics.Image trackImg, javax.microedition.graphics.Image thumb) {
		// Does nothing until a bar exists; updateLayout lets the bar recompute its parts from the
		// new images.
		if (overlay != null) {
			overlay.setImages(arrowUp, arrowDown, trackImg, thumb);
			overlay.updateLayout();
		}
	}

	@Override
	public final boolean handleInput(Entity ev) {
		// Handles only idle key events, choosing by ev.getY(): 5 uses the rightward search, 6
		// downward, 1 upward and 2 leftward. Each case tries a spatial move, then an index move,
		// then a single scroll step. finally runs syncOverlay on every return so the bar and cache
		// catch up with the offset.
		if (ev.isIdle()) {
			switch (ev.getY()) {
			case 5:
				try {
					if (moveFocusRight() || itemList.moveNext()) {
						return true;
					} else if (scrollRange > 0) {
						scrollUp(scrollStepPx);
						return true;
					} else {
						return itemList.moveNext();
					}
				} finally {
					syncOverlay();
				}
			case 6:
				try {
					if (moveFocusDown() || itemList.moveNext()) {
						return true;
					} else if (scrollRange > 0) {
						scrollUp(scrollStepPx);
						return true;
					} else {
						return itemList.moveNext();
					}
				} finally {
					syncOverlay();
				}
			case 1:
				try {
					if (moveFocusUp() || itemList.movePrevious()) {
						return true;
					} else if (scrollRange > 0) {
						scrollDown(scrollStepPx);
						return true;
					} else {
						return itemList.movePrevious();
					}
				} finally {
					syncOverlay();
				}
			case 2:
				// Inline mirror of moveFocusRight for the left direction. consumed records whether
				// focus or scrolling already handled the key.
				try {
					Widget prev = focusedItem();
					Widget next = null;
					next = nearestItemLeft(prev);
					boolean consumed = false;
					if (next == null && scrollRange > 0) {
						if (isIndexVisible(itemList.getFocusIndex())) {
							if (scrollBaseDown(scrollStepPx)) {
								Widget near = nearestItemLeft(focusedItem());
								consumed = true;
								if (near != null) {
									scrollToItem(near);
								}
							} else {
								if (itemList.movePrevious()) {
									next = focusedItem();
									if (next == prev) {
										next = null;
									}
								}
								if (next != null) {
									scrollToItem(next);
									consumed = true;
								}
							}
						} else {
							Widget near = nearestItem(prev);
							if (near != null) {
								scrollToItem(near);
								consumed = true;
							} else {
								scrollBaseDown(scrollStepPx);
								consumed = true;
							}
						}
					} else if (prev != next && next != null) {
						scrollToItem(next);
						consumed = true;
					}
					if (consumed || itemList.movePrevious()) {
						return true;
					} else if (scrollRange > 0) {
						scrollDown(scrollStepPx);
						return true;
					} else {
						return itemList.movePrevious();
					}
				} finally {
					syncOverlay();
				}
			}
		}
		return super.handleInput(ev);
	}

	@Override
	public final boolean handlePointer(Position ev) {
		// While a drag handler is enabled it owns every pointer event, and otherwise the event is
		// hit tested against the items.
		return dragHandler != null && dragHandler.enabled ? dragHandler.handleTouch(ev) : this.handlePointerAt(ev);
	}

	public final int getScrollOffset() {
		return scrollOffset;
	}

	public final Widget findItemByName(String name) {
		return itemList.getItemByName(name);
	}

	public final void addScrollRange(int delta) {
		// The offset is not clamped here, so it may lie outside the new range until the next
		// scroll call.
		scrollRange += delta;
	}

	public final void removeItem(Widget item) {
		itemList.removeItem(item);
	}

	@Override
	public final synchronized void paint(javax.microedition.graphics.Graphics g) {
		if (enabled) {
			try {
				// paintContent works in panel-local coordinates, so the panel position is added
				// first and removed in finally.
				g.translate(x, y);
				paintContent(g);
			} finally {
				g.translate(-x, -y);
			}
		}
	}

	/**
	 * Converts to content coordinates by removing the panel position and the offset. Panel y 40,
	 * offset -30 and pointer y 100 give localY 90. It scans backwards so the item painted last
	 * wins. A press moves focus, and a release on the already focused item is passed on to it.
	 */
	public final boolean handlePointerAt(Position ev) {
		int localX = ev.getX() - this.x;
		int localY = ev.getY() - this.y - this.scrollOffset;
		for (int i = visibleItems.size() - 1; i >= 0; --i) {
			Widget item = (Widget) visibleItems.elementAt(i);
			if (item.isFocusable() && item.isInside(localX, localY)) {
				Widget oldFocused = itemList.getFocusedItem();
				if (ev.isPressed()) {
					if (oldFocused != item) {
						itemList.setFocusItem(oldFocused, item);
					}
				} else if (ev.isReleased() && oldFocused == item) {
					itemList.handlePointerOn(item, ev);
				}
				return true;
			}
		}
		return false;
	}

	public final int indexOfItem(Widget item) {
		return itemList.indexOf(item);
	}

	@Override
	public final void setAlpha(int anchor) {
		// Stored in alignment, which layout uses when offsetting items, so it takes effect on the
		// next layout call.
		alignment = anchor;
	}

	/**
	 * Same hit test as handlePointerAt, but it only moves focus and never passes the event on.
	 */
	public final boolean focusAtPointer(Position pos) {
		int localX = pos.getX() - this.x;
		int localY = pos.getY() - this.y - this.scrollOffset;
		int i = visibleItems.size() - 1;
		while (i >= 0) {
			Widget item = (Widget) visibleItems.elementAt(i);
			if (item.isFocusable() && item.isInside(localX, localY)) {
				Widget oldFocused = itemList.getFocusedItem();
				if (oldFocused != item) {
					itemList.setFocusItem(oldFocused, item);
				}
				return true;
			}
			--i;
		}
		return false;
	}

	public final void setFillBackground(boolean flag) {
		fillBackground = flag;
	}

	public final void resetScrollOffset() {
		// Neither the cache nor the bar is updated here. The next syncOverlay call sees the change
		// through lastScrollOffset and refreshes.
		scrollOffset = 0;
	}

	public final Widget getFocusedItemView() {
		return itemList.getFocusedItem();
	}

	/**
	 * Ignores out-of-range and current indices. Index 0 goes to the first visible item, and the
	 * last index jumps to the bottom and focuses the last focusable visible item.
	 */
	public final void focusIndex(int index) {
		int curr = itemList.getFocusIndex();
		if (index >= 0 && index < itemList.size()) {
			if (index != curr) {
				if (index > 0) {
					if (index == itemList.size() - 1) {
						Widget lastFocusable = null;
						int old = itemList.getFocusIndex();
						this.scrollOffset = -scrollRange;
						refreshVisibleItems();
						int i = visibleItems.size() - 1;
						while (i >= 0) {
							Widget item = (Widget) visibleItems.elementAt(i);
							if (item.isFocusable()) {
								lastFocusable = item;
								break;
							}
							--i;
						}
						if (lastFocusable != null) {
							Widget target = lastFocusable;
							int newIndex = scrollToItem(target);
							if (old != newIndex) {
								syncOverlay();
							}
						}
					} else {
						// steps is never 0 here because index differs from the current index, so
						// the division for the sign is defined.
						int steps = index - itemList.getFocusIndex();
						int dir = steps / Math.abs(steps);
						// Moves one spatial step at a time toward the index. From 2 to 5, steps
						// starts at 3 with dir 1, and the loop also stops as soon as the focus
						// index equals the target.
						for (; steps != 0; steps -= dir) {
							int beforeScroll = this.scrollOffset;
							if (steps > 0) {
								this.moveFocusDown();
							} else if (steps < 0) {
								this.moveFocusUp();
							}
							// 本步只滚动了视图时，不计入已移动的步数
							if (beforeScroll != this.scrollOffset) {
								steps += dir;
							}
							if (itemList.getFocusIndex() == index) {
								break;
							}
						}
					}
				} else {
					this.focusFirstVisible();
				}
			}
		}
	}

	public final int getBarSize() {
		return itemList.getWidth();
	}

	/**
	 * An index with no item reports false.
	 */
	public final boolean isIndexVisible(int index) {
		Widget item = itemList.getItem(index);
		if (item == null) {
			return false;
		} else {
			int absY = item.y + this.scrollOffset;
			return UIUtil.rectsIntersect(item.x, absY, item.getWidth(), item.getHeight(),
					itemList.getWidth(), itemList.getHeight());
		}
	}

	public final int getViewHeight() {
		return itemList.getHeight();
	}

	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public final int getItemCount() {
		return itemList.size();
	}

	public final int getFocusIndex() {
		return itemList.getFocusIndex();
	}

	@Override
	public final Point2 getLocation() {
		return new Point2(x, y);
	}

	public final LayoutItem getLayout() {
		return itemList.getLayout();
	}

	public final int getAnchorX() {
		return anchorX;
	}

	public final void layout() {
		// Order matters: items are aligned before the bottom is measured, and the cache is rebuilt
		// last at offset 0.
		if (dragHandler != null) {
			dragHandler.reset();
		}

		if (!itemList.items.isEmpty()) {
			if (itemList.layout != null) {
				// Offsets are clamped at 0, so content larger than the view is never shifted to a
				// negative position.
				int dx = Alignment.computeHorizontal(barSize, itemList.layout.getWidth(), alignment);
				int dy = Alignment.computeVertical(viewHeight, itemList.layout.getHeight(), alignment);
				itemList.translateItems(Math.max(0, dx), Math.max(0, dy));
			}

			itemList.clearFocus();
			Enumeration en = itemList.items.elements();
			int maxY = 0;
			Widget tail = null;
			while (en.hasMoreElements()) {
				Widget item = (Widget) en.nextElement();
				// Content height comes from the item with the largest y (ties go to the later
				// one), not from the largest bottom edge.
				if (item.y >= maxY) {
					maxY = item.y;
					tail = item;
				}
			}

			contentHeight = tail.y + tail.getHeight();
			// For example, content 300 high in a 200-high panel gives a range of 100, which
			// becomes 102 with barWidth 1 and a visible focus rectangle.
			scrollRange = Math.max(contentHeight - this.height, 0);
			if (this.scrollRange <= 0) {
				// Width minus barSize is 1 plus scrollbar:barsize, the space kept for the bar.
				// viewHeight equals height as constructed, so the second argument is 0.
				int relayoutWidth = this.width - barSize;
				int relayoutHeight = this.height - viewHeight;
				itemList.relayoutItems(relayoutWidth, relayoutHeight);
			} else if (focusRectVisible) {
				scrollRange += barWidth << 1;
			}

			scrollOffset = 0;
			if (overlay != null) {
				syncOverlay();
			}

			enabled = true;
			if (scrollBarEnabled) {
				if (scrollRange > 0) {
					// scrollWidth is the constructor's barWidth argument, passed on as the bar
					// orientation.
					showOverlay(scrollWidth);
				} else {
					clearOverlay();
				}
			} else {
				clearOverlay();
			}

			// Runs even when syncOverlay skipped its refresh because lastScrollOffset was already
			// 0.
			refreshVisibleItems();
		}
	}

	public final boolean moveFocusNext() {
		boolean result;
		try {
			// Tries moveFocusRight first and moveFocusDown only if that did nothing.
			if (!this.moveFocusRight() && !this.moveFocusDown()) {
				if (scrollRange > 0) {
					// This return still passes through finally, so the bar is synced.
					scrollUp(scrollStepPx);
					return true;
				}

				result = itemList.moveNext();
			} else {
				result = true;
			}
		} finally {
			syncOverlay();
		}

		return result;
	}

	/**
	 * Returns true only when scrollToItem reports an index different from the old one, and syncs
	 * the bar only in that case.
	 */
	public final boolean focusFirstVisible() {
		int old = itemList.getFocusIndex();
		scrollOffset = 0;
		refreshVisibleItems();
		Widget first = nearestItem(null);
		boolean res = false;
		if (first != null && old != scrollToItem(first)) {
			res = true;
			syncOverlay();
		}

		return res;
	}

	public final int firstSelectableIndex() {
		// Stays -1 when no item is focusable or the container is empty.
		int idx = -1;
		int sz = itemList.size();

		for (int i = 0; i < sz; ++i) {
			Widget it = itemList.getItem(i);
			if (it.isFocusable()) {
				idx = i;
				break;
			}
		}

		return idx;
	}

	final void syncOverlay() {
		if (overlay != null) {
			// The bar gets the current offset and the lowest allowed offset, both zero or
			// negative.
			overlay.setScrollPosition(scrollOffset, -scrollRange);
		}

		// This catches direct assignments to scrollOffset (layout, resetScrollOffset, focusIndex),
		// which bypass the scroll helpers' refresh. Repeated calls with no change cost nothing.
		if (lastScrollOffset != scrollOffset) {
			lastScrollOffset = scrollOffset;
			refreshVisibleItems();
		}
	}
}
