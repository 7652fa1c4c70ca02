/*
 * Gives scripts two constructors, newView and newViewGroup, bound to a ResourceRegistry. Each
 * reads a width and height, builds a new FillView or GroupView from the registry, and sets a Size
 * of those dimensions as its state. It then pushes the view table that
 * ViewMethodDispatcher.createView makes for it.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.BaseView2;
import com.lannetra.ui.widget.FillView;
import com.lannetra.ui.widget.GroupView;
import com.lannetra.ui.widget.Size;
import com.lannetra.ui.style.ResourceRegistry;

public final class ViewFactoryFunctions extends LibBase {

	private static String[] viewFactoryNames = {
		"newView",
		"newViewGroup",
	};

	public static ScriptValue create(LuaState vm, ResourceRegistry builder) {
		ScriptValue library =
			newTable(vm, builder, viewFactoryNames,
				new ViewFactoryFunctions().getClass());
		return library;
	}

	@Override
	public final int invoke(CallContext info, int nArgs) {
		Object nativeObject = getNativeInstance();
		checkArgs(nativeObject instanceof ResourceRegistry);
		int retVal;
		switch (getFunctionIndex()) {
			// Each call makes a fresh view and table with no caching; for example, newView(100,
			// 40) called twice yields two separate FillViews.
			case 0: {
				ResourceRegistry builder = (ResourceRegistry)nativeObject;
				int width = getInt(info, 0);
				int height = getInt(info,1);
				BaseView2 view = new FillView(builder);
				view.setState(new Size(width, height));
				retVal = pushObject(info, ViewMethodDispatcher.createView(info.
						state, view));
				break;
			}
			case 1: {
				ResourceRegistry builder = (ResourceRegistry)nativeObject;
				int width = getInt(info, 0);
				int height = getInt(info,1);
				BaseView2 view = new GroupView(builder);
				view.setState(new Size(width, height));
				retVal = pushObject(info, ViewMethodDispatcher.createView(info.
						state, view));
				break;
			}
			// Unknown indexes push nothing.
			default: {
				retVal = 0;
				break;
			}
		}
		return retVal;
	}
}
