/*
 * Wraps a java.util.Enumeration of views as a script iterator with hasMore and next. create stores
 * the enumeration, VM and cache in an EnumerationState that invoke reads back. next turns each
 * element into a view table, reusing the cached table when the same object comes round again.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.BaseView2;

import java.util.Enumeration;

public final class EnumerationFunctions extends LibBase {

	private static String[] iteratorFunctionNames = {
		"hasMore",
		"next",
	};
	public static ScriptValue create(LuaState luaState,
					Enumeration enumeration,
					NativeObjectCache cache) {

		ScriptValue iter =
			newTable(luaState,
				new EnumerationState(luaState, enumeration, cache),
				iteratorFunctionNames,
				new EnumerationFunctions().getClass());
		// Stored under one fixed key; addValue would bind the view's own handlers to this table.
		cache.putValue("Enumeration#enumViews", iter);
		return iter;
	}

	@Override
	public final int invoke(CallContext info, int nArgs) {
		Object nativeObject = getNativeInstance();
		checkArgs(nativeObject instanceof EnumerationState);
		int retVal;
		switch (getFunctionIndex()) {
			case 0: {
				EnumerationState state = (EnumerationState)nativeObject;
				// hasMore only reports; it never advances the enumeration.
				if (state.enumeration.hasMoreElements()) {
					retVal = pushBoolean(info,true);
				} else {
					retVal = pushBoolean(info,false);
				}
				break;
			}
			case 1: {
				EnumerationState state = (EnumerationState)nativeObject;
				// nextElement throws once the enumeration is exhausted, so scripts call hasMore
				// first; each element must be a BaseView2 for the cast below.
				Object obj = state.enumeration.nextElement();
				// One script table is kept per native view, so two passes over the same views hand
				// back identical tables.
				ScriptValue value = state.cache.getValue(obj);
				if (value == null) {
					value = ViewMethodDispatcher.createView(state.vm,(BaseView2)obj);
					state.cache.putValue(obj,value);
				}
				retVal = pushObject(info, value);
				break;
			}
			default: {
				retVal = 0;
				break;
			}
		}
		return retVal;
	}
}
