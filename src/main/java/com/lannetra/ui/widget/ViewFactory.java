/*
 * Keeps a lazily created shared instance and a static helper that builds SelectorView objects from
 * a style, first giving a style without an id its name as id.
 */
package com.lannetra.ui.widget;

import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

/**
 * Creates selector views for the XML parser and for image views, whose selector constructor is
 * not visible outside this package.
 */
public final class ViewFactory {
	private static ViewFactory instance;

	private ViewFactory() {
	}

	public static ViewFactory getInstance() {
		// Made on the first call and reused afterwards.
		if (instance == null)
			instance = new ViewFactory();
		return instance;
	}

	/**
	 * A style without an id takes its name as id, so a selector declared by name is found as
	 * "@selector/" + name.
	 */
	public static SelectorView createSelector(ResourceRegistry registry, Style style) {
		if (style.getString("id", null) == null && style.getName() != null)
			style.setString("id", style.getName(), true);
		// The style passed in is changed in place when it receives the id.
		return new SelectorView(registry, style);
	}
}
