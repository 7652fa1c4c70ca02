/*
 * Extends the canvas bindings with window functions. Each static factory builds a ScriptWidget,
 * wraps it in a table listing METHOD_NAMES and gives that table to the widget through setVmObject.
 * invoke handles indexes 13 to 19, the window names, and passes every other index to
 * CanvasBinding.invoke. The static block lays out METHOD_NAMES so the window names start at index
 * 13.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.bridge.CanvasBinding;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class WindowFactory extends CanvasBinding {

	private static final String[] METHOD_NAMES;
	
	public static ScriptValue newCanvas(final LuaState vm, final int width, final int height) {
		final ScriptWidget widget = new ScriptWidget(vm, vm.scene, width, height);
		final ScriptValue table = newTable(vm, widget, METHOD_NAMES, new WindowFactory().getClass());
		widget.setVmObject(table);
		return table;
	}
	
	public static ScriptValue newCanvasWithBounds(final LuaState vm, final int x, final int y, final int width, final int height) {
		final ScriptWidget widget = new ScriptWidget(vm, vm.scene, x, y, width, height);
		final ScriptValue table = newTable(vm, widget, METHOD_NAMES, new WindowFactory().getClass());
		widget.setVmObject(table);
		return table;
	}
	
	@Override
	public final int invoke(final CallContext ctx, final int nArgs) {
		final Object nativeObject = getNativeInstance();
		checkArgs(nativeObject instanceof ScriptWidget);
		int result = 0;
		switch (getFunctionIndex()) {
		// newWindow: two arguments give width and height, four give x, y, width and height; any
		// other count fails the checkArgument test.
		case 13:
			checkArgument(nArgs == 2||nArgs == 4, "Number of Arguments Error.");
			if(nArgs == 2) {
				final int width = getInt(ctx, 0);
				final int height = getInt(ctx, 1);
				result = pushObject(ctx, newCanvas(ctx.state, width, height));
			}else if(nArgs == 4) {
				final int x = getInt(ctx, 0);
				final int y = getInt(ctx, 1);
				final int width = getInt(ctx, 2);
				final int height = getInt(ctx, 3);
				result = pushObject(ctx, newCanvasWithBounds(ctx.state, x, y, width, height));
			}
			break;
		case 14:
			checkArgument(nArgs > 0, "Number of Arguments Error.");
			result = pushBoolean(ctx, ((ScriptWidget)nativeObject).loadScript(getString(ctx, 0)));
			break;
		case 15:
			checkArgument(nArgs > 0, "Number of Arguments Error.");
			final ScriptWidget widget = (ScriptWidget) nativeObject;
			final ScriptValue view = getTable(ctx, 0);
			final Object v = view.get("__native_instance");
			// A view table holds its bridge. A table that does not wrap a view returns false instead
			// of raising an error.
			result = pushBoolean(ctx, v instanceof NativeObjectBridge ? widget.setUi(((NativeObjectBridge) v).getView()) : false);
			break;
		case 16:
			checkArgument(nArgs > 0, "Number of Arguments Error.");
			// setViewById and setViewByfName push whatever bindById and bindByName return for the
			// given string.
			result = pushObject(ctx, ((ScriptWidget)nativeObject).bindById(getString(ctx, 0)));
			break;
		case 17:
			checkArgument(nArgs > 0, "Number of Arguments Error.");
			result = pushObject(ctx, ((ScriptWidget)nativeObject).bindByName(getString(ctx, 0)));
			break;
		case 18:
			result = pushObject(ctx, ((ScriptWidget)nativeObject).getViewState());
			break;
		case 19:
			result = pushObject(ctx, ((ScriptWidget)nativeObject).getScriptObject());
			break;
		default:
			// Every index not handled here, including the 13 canvas names, goes to
			// CanvasBinding.invoke.
			result = super.invoke(ctx, nArgs);
			break;
		}
		return result;
	}
	
	// The first 13 names come from CanvasBinding, the window functions follow them.
	static {
		final String[] names = { "newWindow", "loadManifest", "setView", "setViewById", "setViewByfName", "getView", "getUIContext" };
		// The array holds 13 canvas names plus 7 window names, 20 in all. The second copy starts
		// at CanvasBinding.methodNames.length, so that array must hold exactly 13 names: a shorter
		// one fails the first copy and a longer one the second.
		METHOD_NAMES = new String[names.length + 13];
		System.arraycopy(CanvasBinding.methodNames, 0, WindowFactory.METHOD_NAMES, 0, 13);
		System.arraycopy(names, 0, WindowFactory.METHOD_NAMES, CanvasBinding.methodNames.length, names.length);
	}
}
