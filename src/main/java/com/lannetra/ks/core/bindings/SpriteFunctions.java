/*
 * Binds a SpriteView for scripts: the 70 base view names come first, and three sprite functions
 * occupy slots 70–72 (0x46–0x48). getSprite and setSprite share the bridge's value cache, keyed by
 * the SpriteX. A script therefore gets back the same table it stored, or the one first wrapped for
 * that sprite. Other slots go to ViewMethodDispatcher.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.bridge.SpriteX;
import com.lannetra.ks.core.lib.SpriteXBinding;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.SpriteView;

public final class SpriteFunctions extends ViewMethodDispatcher {

	private static String[] spriteFunctionNames = {
		"getSprite",
		"setSprite",
		"setSpriteRes",
	};
	private static final String[] allFunctionNames = new String[73];

	static {
		System.arraycopy(METHOD_NAMES, 0, allFunctionNames, 0, 70);
		System.arraycopy(spriteFunctionNames, 0, allFunctionNames, 70,
				spriteFunctionNames.length);
	}

	public static ScriptValue create(LuaState vm, SpriteView view) {
		NativeObjectBridge bridge = new NativeObjectBridge(view, vm);
		ScriptValue library =
			newTable(vm, bridge, allFunctionNames,
				new SpriteFunctions().getClass());
		bridge.addValue(library);
		return library;
	}

	@Override
	public final int invoke(CallContext info, int nArgs) {
		Object nativeObject = getNativeInstance();
		checkArgs(nativeObject instanceof NativeObjectBridge);
		int retVal;
		switch (getFunctionIndex()) {
			case 0x46: {
			NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				SpriteX sprite = ((SpriteView)bridge.getView()).getSprite();
				// With no sprite set, getSprite returns zero values.
				if (sprite != null) {
					ScriptValue object = bridge.getValue(sprite);
					// A sprite seen for the first time is wrapped with SpriteXBinding and cached,
					// so repeated getSprite calls return one table.
					if (object == null) {
						object = SpriteXBinding
							.wrapSpriteX(info.state, sprite);
						bridge.putValue(sprite, object);
					}
					retVal = pushObject(info, object);
				} else {
					retVal = (0);
				}
				break;
			}
			case 0x47: {
				// setSprite
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				checkArgument(
				nArgs > 0, "Argument can't be zero." );
				ScriptValue value = getTable(info, 0);
				Object val = value.get("__native_instance");
				checkArgument(val instanceof SpriteX,
				"Argument must be a SPX object.");
				SpriteX sprite = (SpriteX)val;
				// Caching the caller's table before setting the sprite lets a later getSprite
				// return that exact table instead of a new wrapper.
				bridge.putValue(sprite, value);
				((SpriteView)bridge.getView()).setSprite(sprite);
				retVal = 0;
				break;
			}
			case 0x48: {
				// setSource
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				// setSpriteRes needs five arguments, path, sentence, number, gap space and pure,
				// passed in that order to setSource.
				checkArgument(
				nArgs >= 5, "Argument can't be zero." );
				String path = getString(info, 0);
				String sentence = getString(info, 1);
				int number = getInt(info, 2);
				int gapSpace = getInt(info, 3);
				int pure = getInt(info, 4);
				((SpriteView)bridge.getView()).setSource(path, sentence, number, gapSpace,
					pure);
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
