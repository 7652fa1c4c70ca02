/*
 * Extends the generic view binding for TextView with two extra script functions that set and read
 * the text view's shadow flag. The name table is the 70 base view names followed by
 * drawArtFontNames. invoke handles slots 70 and 71 itself and passes every other slot to
 * ViewMethodDispatcher.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.TextView;

public class DrawArtFontFunctions extends ViewMethodDispatcher {

	protected static final String[] drawArtFontNames = {
		"setDrawArtFont",
		"isDrawArtFont",
	};

	/**
	 * Slots 0–69 come from METHOD_NAMES and 70–71 from drawArtFontNames, matching case labels 0x46
	 * and 0x47.
	 */
	private static final String[] allFunctionNames = new String[72];

	static {
		System.arraycopy(METHOD_NAMES, 0, allFunctionNames, 0, 70);
		System.arraycopy(drawArtFontNames, 0, allFunctionNames, 70,
				drawArtFontNames.length);
	}

	public static ScriptValue create(LuaState vm, TextView view) {
		NativeObjectBridge bridge = new NativeObjectBridge(view, vm);
		ScriptValue library =
			newTable(vm, bridge, allFunctionNames,
				new DrawArtFontFunctions().getClass());
		// addValue must follow newTable, since the view's handlers are built around the returned
		// table.
		bridge.addValue(library);
		return library;
	}

	@Override
	public int invoke(CallContext info, int nArgs) {
		Object nativeObject = getNativeInstance();
		checkArgs(nativeObject instanceof NativeObjectBridge);
		int retVal;

		switch (getFunctionIndex()) {
			case 0x46: {
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				checkArgument(
					nArgs > 0, "Number of Arguments Error." );
					boolean flag = getBoolean(info,0);
					((TextView)bridge.getView()).setShadow( flag);
				retVal = 0;
				break;
			}
			case 0x47: {
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				retVal = pushBoolean(info, ((TextView)bridge.getView()).isShadow());
				break;
			}
			default: {
				retVal = super.invoke(info, nArgs);
				break;
			}
		}
		return retVal;
	}
}
