/*
 * Binds an EditTextView for scripts, stacking three input functions on top of the text view and
 * shadow bindings. Slots 0x48–0x4a are handled here. Every other slot goes to
 * DrawArtFontFunctions, which in turn falls back to the base view binding. create also installs
 * input callbacks tied to the same script table and bridge.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.EditTextView;
import com.lannetra.ui.widget.InputCallbacks;

public final class InputBoxFunctions extends DrawArtFontFunctions {

	private static String[] inputFunctionNames = {
		"setInputBoxTitle",
		"setMask",
		"showInputScreen",
	};
	/**
	 * Layout: base names first, then the two shadow names, then the input names at fixed slots
	 * 72–74. This lines up only when METHOD_NAMES.length is 70, as the parent's 0x46 and 0x47
	 * labels assume.
	 */
	private static final String[] allFunctionNames = new String[75];

	static {
		System.arraycopy(METHOD_NAMES,0,allFunctionNames,0,METHOD_NAMES.length);

		System.arraycopy(drawArtFontNames,0,allFunctionNames,METHOD_NAMES.length,
		    drawArtFontNames.length);

		System.arraycopy(inputFunctionNames,0,allFunctionNames,
				72,inputFunctionNames.length);
	}

	public static ScriptValue create(LuaState vm, EditTextView view) {
		NativeObjectBridge bridge = new NativeObjectBridge(view,vm);
		ScriptValue library =
			newTable(vm, bridge, allFunctionNames,
				new InputBoxFunctions().getClass());
		bridge.addValue(library);
		// Installed after addValue so the callbacks share the table and bridge that already carry
		// the view handlers.
		view.setInputCallbacks(
			new InputCallbacks(library,bridge));
		return library;
	}

	@Override
	public final int invoke(CallContext info, int nArgs) {
		Object nativeObject = getNativeInstance();
		checkArgs(nativeObject instanceof NativeObjectBridge);
		int retVal;
		switch (getFunctionIndex()) {
			case 0x48: {
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				checkArgument(
					nArgs > 0, "Number of Arguments Error." );
				String str = getString(info,0);
				((EditTextView)bridge.getView()).setInputBoxTitle(str);
				retVal = 0;
				break;
			}
			case 0x49: {
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				// setMask passes its boolean to setPassword; showInputScreen below calls
				// startEditing.
				boolean flag = getBoolean(info,0);
				((EditTextView)bridge.getView()).setPassword(flag);
				retVal = 0;
				break;
			}
			case 0x4a: {
			NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				((EditTextView)bridge.getView()).startEditing();
				retVal = 0;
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
