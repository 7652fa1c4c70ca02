/*
 * Exposes a NativeSpriteLayer to scripts as a table whose callable names are the inherited canvas
 * names followed by the container names, merged once into allMethodNames when the class loads.
 * Each factory builds the layer, wraps it with newTable and then stores that table back on the
 * layer, so the native and script sides point at each other. invoke casts the wrapped instance,
 * checks argument counts where it needs to, reads arguments from the call context and forwards
 * them to one layer method, pushing any return value. Indices it does not handle go to
 * CanvasBinding.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import javax.microedition.graphics.Graphics;

public final class ContainerBinding extends CanvasBinding {

	/**
	 * Names added on top of the canvas ones; the cases in invoke run from 13 for the first entry
	 * to 38 for the last, matching their offset after the 13 inherited names.
	 */
	private static final String[] containerMethodNames = new String[] { "addComponent",
			"removeComonent", "removeAllComponents", "update",
			"extendScorllHeight", "setScrollBarOffset", "getBarWidth",
			"setBGColor", "setFillBGColor",
			"setLayout", "getLayout", "getComponentsCount",
			"paintAllComponents", "getScrollHeight",
			"getTotalScrollHeight", "getFocusedComponent",
			"getComponentByID", "enableScrollBar", "disableScrollBar",
			"setAutoScrollBar", "setCurrentComp", "setCurrentCompID",
			"getCurrentIndex", "setCurrentIndex", "setAnchor",
			"setScrollBar"
	};

	/**
	 * Declared after containerMethodNames because static fields initialise in textual order and this
	 * length needs both arrays. With 13 inherited names it holds 13 + 26 = 39 entries.
	 */
	private static final String[] allMethodNames = new String[methodNames.length
			+ containerMethodNames.length];

	static {
		// Inherited names go first so the canvas indices stay unchanged; the container names
		// follow from offset methodNames.length.
		System.arraycopy(methodNames, 0, allMethodNames, 0, methodNames.length);
		System.arraycopy(containerMethodNames, 0, allMethodNames, methodNames.length,
				containerMethodNames.length);
	}

	/**
	 * Builds a container from size and background only, without x and y; otherwise it takes the
	 * same steps as createContainerFull.
	 */
	public static ScriptValue createContainer(LuaState runtime, int w, int h,
			int bgColor) {
		NativeSpriteLayer ami = new NativeSpriteLayer(runtime, runtime.scene,
				w, h, bgColor);
		// Both factories start the cursor at 1; scripts can change it later through case 30.
		ami.setCursor(1);

		ScriptValue jo = newTable(runtime, ami, allMethodNames, new ContainerBinding()
				.getClass());
		// Done after newTable because the table only exists then; this links the layer back to its
		// script table.
		ami.setVmObject(jo);
		return jo;
	}

	public static ScriptValue createContainerFull(LuaState runtime, int x,
			int y, int w, int h, int bgColor) {
		NativeSpriteLayer ami = new NativeSpriteLayer(runtime, runtime.scene,
				x, y, w, h, bgColor);
		ami.setCursor(1);

		ScriptValue jo = newTable(runtime, ami, allMethodNames, new ContainerBinding()
				.getClass());
		ami.setVmObject(jo);
		return jo;
	}

	@Override
	public final int invoke(CallContext ctx, int n) {
		// The wrapped instance must be a NativeSpriteLayer, which makes each cast below valid;
		// result stays 0 for calls that push nothing.
		final Object o = this.getNativeInstance();
		checkArgs((o instanceof NativeSpriteLayer));

		int result = 0;
		switch (getFunctionIndex()) {
		case 13: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			// Adding and removing a child both need at least one argument, the child's table in
			// slot 0; extra arguments are ignored.
			checkArgument(n > 0, "Number of Arguments Error.");
			ScriptValue paramLB = getTable(ctx, 0);
			ami.addView(paramLB);
		}
			break;
		case 14: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			checkArgument(n > 0, "Number of Arguments Error.");
			ScriptValue paramLB = getTable(ctx, 0);
			ami.removeView(paramLB);
		}
			break;
		case 15: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			ami.dispose();
		}
			break;
		case 16: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			ami.update();
		}
			break;
		case 17: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			// Exactly one argument here, unlike the n > 0 checks elsewhere; two or more also raise
			// the error.
			checkArgument(n == 1, "Number of Arguments Error.");
			int y = getInt(ctx, 0);
			ami.addScrollRange(y);
		}
			break;
		case 18: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			checkArgument(n == 2, "Number of Arguments Error.");
			int x = getInt(ctx, 0);
			int y = getInt(ctx, 1);
			ami.setAnchor(x, y);
		}
			break;
		case 19: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			int r = ami.getCount();
			result = pushLong(ctx, r);
		}
			break;
		case 20: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			checkArgument(n > 0, "Number of Arguments Error.");
			int fi = getInt(ctx, 0);
			ami.setFrame(fi);
		}
			break;
		case 21: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			checkArgument(n > 0, "Number of Arguments Error.");
			ami.setFillBackground(getBoolean(ctx, 0));
		}
			break;
		case 22: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			checkArgument(n > 0, "Number of Arguments Error.");
			ScriptValue bh = getTable(ctx, 0);
			ami.setLayout(bh);
		}
			break;
		case 23: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			result = pushObject(ctx, ami.getLayout());
		}
			break;
		case 24: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			result = pushLong(ctx, ami.getSpan());
		}
			break;
		case 25: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			// The Graphics arrives as a script table; its __native_instance entry may be a
			// ValueHolder to unwrap, a Graphics already, or another value handed to
			// ValueConverter.toNative, and only a Graphics passes the check below.
			checkArgument(n > 0, "Graphics, boolClip");
			ScriptValue df = getTable(ctx, 0);
			Object xv = df.get("__native_instance");
			if (xv instanceof ValueHolder) {
				xv = ((ValueHolder) xv).getValue();
			} else if (!(xv instanceof Graphics)) {
				xv = ValueConverter.toNative(xv);
			}
			checkArgument((xv instanceof Graphics),
					"First parameter has to be a Graphic context");
			Graphics g = (Graphics) xv;
			// Clipping is optional: with one argument it stays false, and a second argument sets
			// it.
			boolean clip = false;
			if (n > 1)
				clip = getBoolean(ctx, 1);
			ami.paintClipped(g, clip);
		}
			break;
		case 26: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			result = pushLong(ctx, ami.getScrollOffset());
		}
			break;
		case 27: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			result = pushLong(ctx, ami.getScrollRange());
		}
			break;
		case 28: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			result = pushObject(ctx, ami.getFocused());

		}
			break;
		// No count check here or in cases 30 to 38; these read their slots directly, so a missing
		// argument is left to the getters.
		case 29: {
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			result = pushObject(ctx, ami.findView(getString(ctx, 0)));
		}
			break;
		case 30:
			NativeSpriteLayer ami = (NativeSpriteLayer) o;
			ami.setCursor(getInt(ctx, 0));
			break;
		case 31:
			NativeSpriteLayer ami2 = (NativeSpriteLayer) o;
			ami2.reset();
			break;
		case 32:
			NativeSpriteLayer ami3 = (NativeSpriteLayer) o;
			ami3.setActive(getBoolean(ctx, 0));
			break;
		case 33:
			NativeSpriteLayer ami4 = (NativeSpriteLayer) o;
			ami4.focusView(getTable(ctx, 0));
			break;
		case 34:
			NativeSpriteLayer ami5 = (NativeSpriteLayer) o;
			ami5.focusByName(getString(ctx, 0));
			break;
		case 35:
			NativeSpriteLayer ami6 = (NativeSpriteLayer) o;
			result = pushLong(ctx, ami6.getFocusIndex());
			break;
		case 36:
			NativeSpriteLayer ami7 = (NativeSpriteLayer) o;
			ami7.focusIndex(getInt(ctx, 0));
			break;
		case 37:
			NativeSpriteLayer ami8 = (NativeSpriteLayer) o;
			ami8.setSelection(getInt(ctx, 0));
			break;
		case 38:
			NativeSpriteLayer ami9 = (NativeSpriteLayer) o;
			// Four images are read from slots 0 to 3, and each is converted through
			// ValueConverter.toImage before all four go to the layer in one call.
			final Object o1 = getObject(ctx, 0);
			final Object o2 = getObject(ctx, 1);
			final Object o3 = getObject(ctx, 2);
			final Object o4 = getObject(ctx, 3);
			ami9.setOverlayImages(ValueConverter.toImage(o1),
					ValueConverter.toImage(o2), ValueConverter.toImage(o3),
					ValueConverter.toImage(o4));
			break;
		default:
			// Indices below 13, and any above 38, are handled by CanvasBinding.
			result = super.invoke(ctx, n);
		}
		return result;
	}
}
