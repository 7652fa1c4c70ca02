/*
 * Exposes a ComponentPanel to Lua scripts as a window whose native views can be added, removed,
 * found, focused and laid out. Each script value carries its binding under "__native_instance",
 * and viewsByKey maps the panel widget back to that script value, so name and focus lookups return
 * script objects. Painting and key dispatch synchronize on the LuaState, so they run one at a time
 * with other code that locks the same VM. dispose releases every binding registered through
 * addView.
 */
package com.lannetra.ks.core.bridge;

import java.util.Enumeration;
import java.util.Hashtable;

import com.lannetra.d.ui.ComponentPanel;
import com.lannetra.d.ui.Widget;
import com.lannetra.gui.layout.TableLayout;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.d.geom.Point2;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.viewer.Scene;

final class NativeSpriteLayer extends VMWindow
implements PositionFilter
{
	/**
	 * Created lazily by the first addView; its keys are the bindings that dispose releases.
	 */
	private Hashtable nativeObjects;
	private ComponentPanel layer;
	/**
	 * Widget to script value; findView and getFocused return null for widgets never registered
	 * here.
	 */
	private Hashtable viewsByKey;

	protected NativeSpriteLayer(LuaState vm, Scene scene, int w, int h, int flags) {
		super(vm, scene, w, h);
		// Centers the panel in the scene, e.g. scene width 240 and w 200 give x = 40 >> 1 = 20.
		this.layer = new ComponentPanel((scene.getWidth() - w) >> 1,
				(scene.getHeight() - h) >> 1, w, h, flags);
		viewsByKey = new Hashtable();
	}

	protected NativeSpriteLayer(LuaState vm, Scene scene, int x, int y, int w, int h, int flags) {
		super(vm, scene, x, y, w, h);
		this.layer = new ComponentPanel(x, y, w, h, flags);
		viewsByKey = new Hashtable();
	}

	public final ScriptValue findView(String key) {
		Widget ui = layer.findItemByName(key);
		// A null widget from findItemByName would make Hashtable.get throw NullPointerException.
		return (ScriptValue) viewsByKey.get(ui);
	}

	public final void addScrollRange(int itemHeight) {
		layer.addScrollRange(itemHeight);
	}

	public final void setAnchor(int anchor, int baseline) {
		layer.setAnchor(anchor, baseline);
	}

	public final void addView(ScriptValue nativeView) {
		if (nativeObjects == null) {
			nativeObjects = new Hashtable();
		}
		ComponentBinding view = (ComponentBinding) nativeView.get("__native_instance");
		// The new widget is registered and then becomes the panel's focused item.
		viewsByKey.put(view.getComponent(), nativeView);
		layer.setFocusItem(view.getComponent());
		nativeObjects.put(view, nativeView);
	}

	@Override
	public final void paint(javax.microedition.graphics.Graphics graphics) {
		super.paint(graphics);
		// The panel is painted only while the inherited keepPainting flag is false.
		if (!keepPainting) {
			synchronized (vm) {
				layer.paint(graphics);
			}
		}
	}

	public final void paintClipped(javax.microedition.graphics.Graphics g, boolean flag) {
		if (flag) {
			// Clips from the origin to the bar width by the visible height.
			g.setClip(0, 0, layer.getBarSize(), layer.getViewHeight());
		}
		layer.paint(g);
	}

	public final void setOverlayImages(javax.microedition.graphics.Image arrow, javax.microedition.graphics.Image frame1,
			javax.microedition.graphics.Image frame2, javax.microedition.graphics.Image bar) {
		layer.setOverlayImages(arrow, frame1, frame2, bar);
	}

	public final void setFillBackground(boolean val) {
		layer.setFillBackground(val);
	}

	@Override
	public final boolean accept(Entity entity) {
		synchronized (vm) {
			// The window's own key handling runs first; the panel sees the input only if that
			// returns false.
			return super.handleKey(entity) ? true : layer.handleInput(entity);
		}
	}

	@Override
	public final boolean accept(Position entity) {
		// temporarily move the panel to this window's position while dispatching
		Point2 p = layer.getLocation();
		int x = p.x;
		int y = p.y;
		// The panel is moved to this window's coordinates for hit testing, and finally restores
		// its old location even if handlePointer throws.
		layer.setLocation(getX(), getY());
		boolean res = false;
		try {
			res = layer.handlePointer(entity);
		} finally {
			layer.setLocation(x, y);
		}
		return res;
	}

	public final void dispose() {
		viewsByKey.clear();
		layer.clearItems();
		if (nativeObjects != null) {
			Enumeration i = nativeObjects.keys();
			// Each registered binding is released before the map is cleared.
			for (; i.hasMoreElements();) {
				((ComponentBinding) i.nextElement()).release();
			}
			nativeObjects.clear();
		}
	}

	public final void focusByName(String key) {
		Widget ui = layer.findItemByName(key);
		layer.focusIndex(layer.indexOfItem(ui));
	}

	public final void setActive(boolean flag) {
		layer.setScrollBarEnabled(flag);
	}

	public final void removeView(ScriptValue nativeView) {
		ComponentBinding view = (ComponentBinding) nativeView.get("__native_instance");
		viewsByKey.remove(view.getComponent());
		layer.removeItem(view.getComponent());
		// Clearing "__native_instance" and the VM object cache happens only once addView has
		// created nativeObjects.
		if (nativeObjects != null) {
			nativeObjects.remove(view);
			nativeView.put("__native_instance", null);
			vm.objectCache.remove(view);
			vm.objectCache.remove(nativeView);
		}
	}

	public final void setFrame(int offsetX) {
		layer.setBackgroundColor(offsetX);
	}

	public final void update() {
		layer.layout();
		int currIdx = layer.firstSelectableIndex();
		// After relayout, if the first selectable item is visible, focus moves to the first
		// visible item; if that fails, the scroll offset is reset.
		if (layer.isIndexVisible(currIdx)) {
			if (layer.focusFirstVisible()) {
				// do nothing
			} else {
				layer.resetScrollOffset();
			}
		}
	}

	public final void setLayout(ScriptValue container) {
		// The container must hold a LayoutHolder under "__native_instance", or the cast fails.
		LayoutHolder tableAdapter = (LayoutHolder) container.get("__native_instance");
		TableLayout grid = tableAdapter.getLayout();
		layer.setLayout(grid);
	}

	public final void setCursor(int selectedIdx) {
		layer.showOverlay(selectedIdx);
	}

	public final int getCount() {
		return layer.getOverlayWidth();
	}

	public final void focusIndex(int idx) {
		layer.focusIndex(idx);
	}

	public final void focusView(ScriptValue nativeView) {
		ComponentBinding view = (ComponentBinding) nativeView.get("__native_instance");
		Widget ui = view.getComponent();
		layer.focusIndex(layer.indexOfItem(ui));
	}

	public final ScriptValue getLayout() {
		// A new LayoutHolder and script wrapper are built on every call.
		LayoutHolder iLayout = new LayoutHolder(layer.getLayout());
		return GridLayoutBinding.wrapGridLayout(vm, iLayout);
	}

	public final void setSelection(int amount) {
		layer.setAlpha(amount);
	}

	public final int getSpan() {
		return layer.getItemCount();
	}

	public final int getScrollOffset() {
		return layer.getScrollOffset();
	}

	public final int getScrollRange() {
		return layer.getScrollRange();
	}

	public final void reset() {
		layer.clearOverlay();
	}

	public final ScriptValue getFocused() {
		Widget ui = layer.getFocusedItemView();
		return (ScriptValue) viewsByKey.get(ui);
	}

	public final int getFocusIndex() {
		return layer.getFocusIndex();
	}
}
