/*
 * Exposes Image operations to scripts as tables whose entries are ImageLib function objects, one
 * per name in METHOD_NAMES. Each object holds the same native image and its own function index.
 * invoke dispatches on that index. Index 0 builds new images through createImageCall from sizes, a
 * byte table, a resource name, an existing image or a region of one. The other indices read size
 * or pixels from the held image, or give a Graphics wrapper for it. New images go back through
 * wrapImageTable, so they can be called the same way.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

import javax.microedition.graphics.Image;

public final class ImageLib extends LibBase {
	@Override
	public final int invoke(CallContext paramState, int paramInt) {
		Object localObject = getNativeInstance();
		// A native instance that is neither an Image nor null is used as a key
		// into the caller's environment, and the value found there replaces it. Tables from
		// createImageTable hold the string "Image", so they take this path.
		if (!(localObject instanceof Image) && (localObject != null)) {
			localObject = paramState.state.getGlobals().get(localObject);
		}
		LuaState localState = this.state;
		int result;
		// The index is the position of this object's name in METHOD_NAMES, fixed when the table
		// was built.
		switch (getFunctionIndex()) {
		case 0:
			result = createImageCall(paramState, paramInt, localState);
			break;
		case 1:
			// The holder is made on the first call and kept on this getGraphics function object,
			// so later calls on the same image table reuse it.
			if (this.graphicsHolder == null) {
				this.graphicsHolder = new ValueHolder(((Image) localObject).getGraphics());
			}
			result = pushObject(paramState, GraphicsLib.create(localState, this.graphicsHolder));
			break;
		case 2:
			result = pushLong(paramState, ((Image) localObject).getWidth());
			break;
		case 3:
			result = pushLong(paramState, ((Image) localObject).getHeight());
			break;
		case 4:
			result = pushBoolean(paramState, false);
			break;
		case 5:
			// Reads the pixel values from argument 0 (a table, or a numeric string read by
			// getInts), integers from 1 and 2, and a boolean from 3.
			checkArgument(paramInt == 4, "Number of Arguments Error.");
			result = pushObject(paramState, wrapImageTable(localState, Image.createFromRGB(getInts(paramState),
					getInt(paramState, 1), getInt(paramState, 2), getBoolean(paramState, 3))));
			break;
		case 6: {
			Image localImage = (Image) localObject;
			checkArgument(paramInt == 4, "Number of Arguments Error.");
			int x = getInt(paramState, 0);
			int y = getInt(paramState, 1);
			int width = getInt(paramState, 2);
			int height = getInt(paramState, 3);
			// The buffer holds width times height values; a 3 by 2 request fills 6 ints, which
			// pushInts returns keyed 1 to 6.
			int[] pixels = new int[width * height];
			localImage.getRGB(pixels, width, x, y, width, height);
			result = pushInts(paramState, pixels);
			break;
		}
		default:
			result = 0;
			break;
		}
		return result;
	}

	/**
	 * Picks a construction by argument count: 1 takes a source object, 2 takes two sizes, 3 takes
	 * a byte table and two integers, and 6 takes a source image and five region integers. Returns
	 * 1 after pushing the new table, or 0 when a single argument matches nothing or fails to load.
	 */
	private static int createImageCall(CallContext paramState, int paramInt, LuaState paramLuaState) {
		checkArgument(paramInt == 1 || paramInt == 2 || paramInt == 3 || paramInt == 6, "Number of Arguments Error.");
		switch (paramInt) {
		case 1: {
			Object localObject = getObject(paramState, 0);
			// A table argument, such as an image table or the byte wrapper made by
			// hashtableToTable, is replaced by its __native_instance.
			if (localObject instanceof ScriptValue) {
				localObject = ((ScriptValue) localObject).get("__native_instance");
			}
			boolean fromBytes;
			if (localObject instanceof byte[]) {
				byte[] localBytes = (byte[]) localObject;
				localObject = Image.createFromBytes(localBytes, 0, localBytes.length);
				fromBytes = true;
			} else {
				fromBytes = false;
			}
			// A function object passed directly is wrapped with its own state, not the caller's.
			if (localObject instanceof ImageLib) {
				ImageLib localImageLib = (ImageLib) localObject;
				return pushObject(paramState, wrapImageTable(localImageLib.state, localImageLib.getNativeInstance()));
			}
			if (localObject instanceof Image) {
				// Bytes are first turned into an Image by createFromBytes, then copied by copyImage
				// before wrapping; any other Image is wrapped as it is.
				return pushObject(paramState, wrapImageTable(paramLuaState,
						fromBytes ? Image.copyImage((Image) localObject) : localObject));
			}
			if (localObject instanceof String) {
				String localString = (String) localObject;
				try {
					// A null result becomes a LuaException, which the catch below absorbs. It also
					// absorbs any exception from loading or wrapping.
					Image localImage = paramState.state.getResourceManager().loadImage(localString);
					if (localImage == null) {
						throw new LuaException("Can not find Image:" + localString);
					}
					return pushObject(paramState, wrapImageTable(paramLuaState, localImage));
				} catch (Exception localException) {
					// a missing or unloadable image yields no result
				}
			}
			break;
		}
		case 2:
			return pushObject(paramState, wrapImageTable(paramLuaState,
					Image.createImage(getInt(paramState, 0), getInt(paramState, 1))));
		case 3:
			return pushObject(paramState, wrapImageTable(paramLuaState, Image
					.createFromBytes(toBytes(getTable(paramState, 0)), getInt(paramState, 1), getInt(paramState, 2))));
		case 6: {
			Object localObject = getObject(paramState, 0);
			Image localImage;
			if (localObject instanceof ScriptValue) {
				// The cast throws ClassCastException if the table's native instance is not an Image; a
				// null passes on to checkNotNull.
				localImage = (Image) ((ScriptValue) localObject).get("__native_instance");
			} else if (localObject instanceof ImageLib) {
				localImage = (Image) ((ImageLib) localObject).getNativeInstance();
			} else if (localObject instanceof Image) {
				localImage = (Image) localObject;
			} else {
				localImage = null;
			}
			checkNotNull(localImage, "Illegal Arguments Error.");
			return pushObject(paramState,
					wrapImageTable(paramLuaState, Image.createRegion(localImage, getInt(paramState, 1),
							getInt(paramState, 2), getInt(paramState, 3), getInt(paramState, 4),
							getInt(paramState, 5))));
		}
		default:
			break;
		}
		return 0;
	}

	/**
	 * Puts the table in the globals under "Image" and uses that string as its native instance,
	 * which invoke resolves through the globals at call time.
	 */
	public static ScriptValue createImageTable(LuaState paramLuaState) {
		return newNamedStringTable(paramLuaState, "Image", METHOD_NAMES, new ImageLib().getClass());
	}

	public static ScriptValue wrapImageTable(LuaState paramLuaState, Object paramObject) {
		return newTable(paramLuaState, paramObject, METHOD_NAMES, new ImageLib().getClass());
	}

	private ValueHolder graphicsHolder;
	/**
	 * The position of each name is the index invoke switches on, so adding or moving a name needs
	 * a matching case.
	 */
	private static final String[] METHOD_NAMES = { "createImage", "getGraphics", "getWidth", "getHeight", "isMutable",
			"createRGBImage", "getRGB" };
}
