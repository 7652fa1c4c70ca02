package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.vm.LuaCallFrame;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.LuaTable;

public final class ImageLib extends LibBase {
	@Override
	public final int call(LuaCallFrame paramState, int paramInt) {
		Object localObject = getNativeInstance();
		// A native instance that is neither a javax.microedition.a.k nor null is used as a key
		// into the caller's environment, and the value found there replaces it. Tables from
		// createImageTable hold the string "Image", so they take this path.
		if (!(localObject instanceof javax.microedition.a.k) && (localObject != null)) {
			localObject = paramState.getEnvironment().rawget(localObject);
		}
		LuaState localState = this.state;
		int result;
		// The index is the position of the method name in METHOD_NAMES given by newTable; for
		// example, 5 is "createRGBImage".
		switch (getFunctionIndex()) {
		case 0:
			result = createImageCall(paramState, paramInt, localState);
			break;
		case 1:
			// Built once per function instance and reused, so repeated getGraphics calls through
			// the same table share one holder.
			if (this.pixelSource == null) {
				this.pixelSource = new ValueHolder(((javax.microedition.a.k) localObject).a());
			}
			result = pushObject(paramState, GraphicsLib.create(localState, this.pixelSource));
			break;
		case 2:
			result = pushLong(paramState, ((javax.microedition.a.k) localObject).b());
			break;
		case 3:
			result = pushLong(paramState, ((javax.microedition.a.k) localObject).c());
			break;
		case 4:
			result = pushBoolean(paramState, false);
			break;
		case 5:
			// Argument 0 is read by getInts, and arguments 1 to 3 follow it.
			checkArgument(paramInt == 4, "Number of Arguments Error.");
			result = pushObject(paramState, wrapImageTable(localState, javax.microedition.a.k.a(getInts(paramState),
					getInt(paramState, 1), getInt(paramState, 2), getBoolean(paramState, 3))));
			break;
		case 6: {
			javax.microedition.a.k localImage = (javax.microedition.a.k) localObject;
			checkArgument(paramInt == 4, "Number of Arguments Error.");
			int x = getInt(paramState, 0);
			int y = getInt(paramState, 1);
			int width = getInt(paramState, 2);
			int height = getInt(paramState, 3);
			// One int per pixel, for example 3 by 2 gives 6. The scan length equals the width, so
			// rows are packed without gaps.
			int[] pixels = new int[width * height];
			localImage.a(pixels, width, x, y, width, height);
			result = pushInts(paramState, pixels);
			break;
		}
		default:
			result = 0;
			break;
		}
		return result;
	}

	private static int createImageCall(LuaCallFrame paramState, int paramInt, LuaState paramLuaState) {
		// Only these argument counts are accepted; each one selects its own way of constructing
		// the result below.
		checkArgument(paramInt == 1 || paramInt == 2 || paramInt == 3 || paramInt == 6, "Number of Arguments Error.");
		switch (paramInt) {
		case 1: {
			Object localObject = getObject(paramState, 0);
			// A wrapped table is unwrapped to its native object first, so tables and raw objects
			// are handled alike.
			if (localObject instanceof LuaTable) {
				localObject = ((LuaTable) localObject).rawget("__native_instance");
			}
			boolean fromBytes;
			if (localObject instanceof byte[]) {
				byte[] localBytes = (byte[]) localObject;
				localObject = javax.microedition.a.k.a(localBytes, 0, localBytes.length);
				fromBytes = true;
			} else {
				fromBytes = false;
			}
			if (localObject instanceof ImageLib) {
				ImageLib localImageLib = (ImageLib) localObject;
				return pushObject(paramState, wrapImageTable(localImageLib.state, localImageLib.getNativeInstance()));
			}
			if (localObject instanceof javax.microedition.a.k) {
				// Bytes are first turned into a k by a(bytes), then passed through a(k) once more
				// before wrapping; any other k is wrapped as it is.
				return pushObject(paramState, wrapImageTable(paramLuaState,
						fromBytes ? javax.microedition.a.k.a((javax.microedition.a.k) localObject) : localObject));
			}
			if (localObject instanceof String) {
				String localString = (String) localObject;
				try {
					// The LuaException thrown for a null result is caught below as well, so a
					// missing name also ends with no values returned.
					javax.microedition.a.k localImage = paramState.state.host.getResources().getImage(localString);
					if (localImage == null) {
						throw new LuaException("Can not find Image:" + localString);
					}
					return pushObject(paramState, wrapImageTable(paramLuaState, localImage));
				} catch (Exception localException) {
					// a missing or unloadable image yields no result
				}
			}
			// Any other argument type returns 0 values and raises no error.
			break;
		}
		case 2:
			return pushObject(paramState, wrapImageTable(paramLuaState,
					javax.microedition.a.k.a(getInt(paramState, 0), getInt(paramState, 1))));
		case 3:
			return pushObject(paramState, wrapImageTable(paramLuaState, javax.microedition.a.k
					.a(toBytes(getTable(paramState, 0)), getInt(paramState, 1), getInt(paramState, 2))));
		case 6: {
			Object localObject = getObject(paramState, 0);
			javax.microedition.a.k localImage;
			if (localObject instanceof LuaTable) {
				// The cast throws ClassCastException if the table's native instance is not a k; a
				// null passes on to checkNotNull.
				localImage = (javax.microedition.a.k) ((LuaTable) localObject).rawget("__native_instance");
			} else if (localObject instanceof ImageLib) {
				localImage = (javax.microedition.a.k) ((ImageLib) localObject).getNativeInstance();
			} else if (localObject instanceof javax.microedition.a.k) {
				localImage = (javax.microedition.a.k) localObject;
			} else {
				localImage = null;
			}
			checkNotNull(localImage, "Illegal Arguments Error.");
			return pushObject(paramState,
					wrapImageTable(paramLuaState, javax.microedition.a.k.a(localImage, getInt(paramState, 1),
							getInt(paramState, 2), getInt(paramState, 3), getInt(paramState, 4),
							getInt(paramState, 5))));
		}
		default:
			break;
		}
		return 0;
	}

	public static LuaTable createImageTable(LuaState paramLuaState) {
		// Registers the global "Image" with the string "Image" as its native instance.
		return newNamedStringTable(paramLuaState, "Image", METHOD_NAMES, new ImageLib().getClass());
	}

	public static LuaTable wrapImageTable(LuaState paramLuaState, Object paramObject) {
		return newTable(paramLuaState, paramObject, METHOD_NAMES, new ImageLib().getClass());
	}

	private ValueHolder pixelSource;
	private static final String[] METHOD_NAMES = { "createImage", "getGraphics", "getWidth", "getHeight", "isMutable",
			"createRGBImage", "getRGB" };
}
