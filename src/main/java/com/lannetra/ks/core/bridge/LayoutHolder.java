/*
 * Pairs a layout with a map from child TableLayout cells to the script tables that wrap them, so a
 * layout placed in a cell from script can be read back as the same table. It also has a static
 * helper that opens HTTP connections through the shared factory.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.gui.layout.LayoutItem;
import com.lannetra.gui.layout.TableLayout;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.net.event.Connection;
import com.lannetra.net.http.HttpConnectionFactory;

import java.io.IOException;
import java.util.Hashtable;

public final class LayoutHolder {
	private LayoutItem layout;
	/**
	 * Keys are child TableLayout objects and values are the script tables passed to setChildAt.
	 */
	private Hashtable layoutMap;

	private LayoutHolder() {
	}

	public LayoutHolder(LayoutItem layout) {
		this.layoutMap = new Hashtable();
		this.layout = layout;
	}

	public static Connection openHttpConnection(String url,
			int timeout, boolean followRedirects) throws IOException {
		if (url.startsWith("http://")) {
			return HttpConnectionFactory.getInstance().createConnection(
					url, timeout);
		}
		return null;
	}

	public final TableLayout getLayout() {
		return layout instanceof TableLayout ? (TableLayout) layout : null;
	}

	public final ScriptValue getChildAt(int index) {
		if (layout instanceof TableLayout) {
			TableLayout child = ((TableLayout) layout).getCell(index);
			// This returns null when that cell's layout was never stored here through setChildAt.
			return (ScriptValue) layoutMap.get(child);
		} else {
			return null;
		}
	}

	public final void setChildAt(int index, ScriptValue layout) {
		if (this.layout instanceof TableLayout) {
			// The table's "__native_instance" entry must be a LayoutHolder; a missing entry fails
			// the check below with "Nil Layout inserts.".
			LayoutHolder parent = (LayoutHolder) layout
					.get("__native_instance");
			GridLayoutBinding.checkArgument(parent != null, "Nil Layout inserts.");
			TableLayout child = parent.getLayout();
			((TableLayout) this.layout).putCell(index, child);
			layoutMap.put(child, layout);
		}
	}

}
