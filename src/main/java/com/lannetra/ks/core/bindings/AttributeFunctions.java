/*
 * Exposes a Style's named int, number and string attributes to scripts as a table of seven
 * functions, with the Style itself as the bound native instance. invoke picks the operation by the
 * called function's position in functionNames, so index 0 is setInt and 6 is getSize. Setters read
 * a name, a value and a boolean flag and return no values. Getters read a name and a fallback and
 * push one result.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.style.Style;

public final class AttributeFunctions extends LibBase {
	/**
	 * Order matters: each name's index is the case label invoke switches on, so inserting a name
	 * shifts every later operation.
	 */
	private static final String[] functionNames = {
		"setInt",
		"setNumber",
		"setString",
		"getInt",
		"getNumber",
		"getString",
		"getSize",
	};

	/**
	 * Binds the Style as the native instance that invoke later reads back through
	 * getNativeInstance.
	 */
	public static ScriptValue create(LuaState vm, Style style) {
		ScriptValue library =
			newTable(vm, style, functionNames,
				new AttributeFunctions().getClass());
		return library;
	}

	@Override
	public final int invoke(CallContext info, int nArgs) {
		Object nativeObject = getNativeInstance();
		checkArgs(nativeObject instanceof Style);
		int retVal;
		switch (getFunctionIndex()) {
			case 0: {
				Style style = (Style)nativeObject;
				// The three setters require at least three arguments; the getters below do no
				// count check.
				checkArgument(
					nArgs >= 3, "Number of Arguments Error." );
				String name = getString(info,0);
				int value = getInt(info,1);
				boolean selected = getBoolean(info,2);
				style.setInt(name, value, selected);
				retVal = 0;
				break;
			}
			case 1: {
				Style style = (Style)nativeObject;
				checkArgument(
					nArgs >= 3, "Number of Arguments Error." );
				String name = getString(info,0);
				double value = getDouble(info,1);
				boolean selected = getBoolean(info,2);
				style.setDouble(name, value, selected);
				retVal = 0;
				break;
			}
			case 2: {
				Style style = (Style)nativeObject;
				checkArgument(
					nArgs >= 3, "Number of Arguments Error." );
				String style_name = getString(info,0);
				String value = getString(info,1);
				boolean selected = getBoolean(info,2);
				style.setString(style_name, value, selected);
				retVal = 0;
				break;
			}
			// Getters hand the second argument to Style as the default for the named attribute.
			case 3: {
				Style style = (Style)nativeObject;
				String name = getString(info,0);
				int defaultValue = getInt(info,1);
				int val = style.getInt(name, defaultValue);
				retVal = pushLong(info, val);
				break;
			}
			case 4: {
				Style style = (Style)nativeObject;
				String name = getString(info,0);
				double defaultValue = getDouble(info,1);
				double val = style.getDouble( name, defaultValue);
				retVal = pushNumber(info, val);
				break;
			}
			case 5: {
				Style style = (Style)nativeObject;
				String name = getString(info,0);
				String defaultValue = getString(info,1);
				String val = style.getString(name, defaultValue);
				retVal = pushObject(info, val);
				break;
			}
			// getSize takes no arguments and pushes style.size() as an integer.
			case 6: {
				Style style = (Style)nativeObject;
				int size = style.size();
				retVal = pushLong(info, size);
				break;
			}
			// Unknown indexes push nothing and report 0 results.
			default: {
				retVal = 0;
			}
		}
		return retVal;
	}
}
