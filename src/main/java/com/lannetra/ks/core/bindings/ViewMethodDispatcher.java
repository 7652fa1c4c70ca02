/*
 * Exposes a UI view to scripts as a table of named functions and runs those calls on the view.
 * createView picks a type-specific factory by testing the view's class in order. If none applies,
 * it builds a generic table whose calls reach invoke, which selects its work by the called name's
 * index in METHOD_NAMES. invoke recovers the NativeObjectBridge around the view, reads script
 * arguments, calls the view and pushes any result. Tables for the view's font, attributes, parent
 * and layout size, and reusable key and touch event objects, are stored on the bridge, keyed by
 * the native object or a fixed string, so later calls can return the same table.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;
import com.lannetra.d.geom.Insets;
import com.lannetra.ks.core.bridge.KeyEventBinding;
import com.lannetra.ks.core.bridge.PointerEventBinding;
import com.lannetra.ks.core.lib.FontLib;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.style.Style;
import com.lannetra.ui.widget.BaseView;
import com.lannetra.ui.widget.BaseView2;
import com.lannetra.ui.widget.EditTextView;
import com.lannetra.ui.widget.ScrollView;
import com.lannetra.ui.widget.Size;
import com.lannetra.ui.widget.SpriteView;
import com.lannetra.ui.widget.TextView;
import com.lannetra.ui.widget.ViewGroup;

public class ViewMethodDispatcher extends LibBase {

	/**
	 * A view that matches several of the tests gets the factory of the first one, so the order of
	 * the checks decides which functions a script sees. Only the final branch uses the bridge
	 * built above, yet whatever table results is registered with that bridge through addValue
	 * before it is returned.
	 */
	public static ScriptValue createView(final LuaState vm, final BaseView2 view) {
		final NativeObjectBridge bridge = new NativeObjectBridge(view, vm);
		ScriptValue table = null;

		if (view instanceof SpriteView) {
			table = SpriteFunctions.create(vm, (SpriteView) view);
		} else if (view instanceof EditTextView) {
			table = InputBoxFunctions.create(vm, (EditTextView) view);
		} else if (view instanceof TextView) {
			table = DrawArtFontFunctions.create(vm, (TextView) view);
		} else if (view instanceof ScrollView) {
			table = ScrollFunctions.create(vm, (ScrollView) view);
		} else if (view instanceof ViewGroup) {
			table = ViewFunctions.create(vm, (ViewGroup) view);
		} else if (view instanceof BaseView2) {
			// Generic case: the table wraps the bridge and lists METHOD_NAMES, and a call through
			// it reaches invoke below with the name's position as the function index.
			table = LibBase.newTable(vm, bridge, METHOD_NAMES, new ViewMethodDispatcher().getClass());
		}
		bridge.addValue(table);
		return table;
	}

	/**
	 * Order matters: each name's position is the case number in invoke, e.g. "getTagName" at
	 * position 4 reads the tag, and inserting a name shifts every later case. Some names reach
	 * differently named view methods: getSumShellHorzontal and getSumShellVertical return
	 * border-padding width and height, get/setLayoutParams use the Size state, requestLayout calls
	 * refresh, isPressed and setPressed use the active flag, focusBlur and focusGained call
	 * deactivate and activate.
	 */
	protected static final String[] METHOD_NAMES = { "getX", "setX", "getY", "setY", "getTagName", "setTagName", "getID",
			"setID", "isSelected", "validate", "invalidate", "isValid", "getWidth", "getHeight", "setSelected",
			"isFocusable", "getForegroundColor", "setForegroundColor", "getBackgroundColor", "setBackgroundColor",
			"getFocusedForegroundColor", "setFocusedForegroundColor", "getFocusedBackgroundColor",
			"setFocusedBackgroundColor", "getBorderColor", "setBorderColor", "getFocusedBorderColor",
			"setFocusedBorderColor", "getFont", "setFont", "getGravity", "setGravity", "setFocusable", "hasBorder",
			"setBorder", "isVisible", "setVisible", "setBaseLine", "getBaseline", "move", "setPosition", "getAttribute",
			"getContentWidth", "getContentHeight", "getContentTop", "getContentLeft", "setContentWidth",
			"setContentHeight", "setWidth", "setHeight", "getSumShellHorzontal", "getSumShellVertical", "getParent",
			"setParent", "setText", "getText", "getLayoutParams", "setLayoutParams", "requestLayout", "isPressed",
			"setPressed", "focusBlur", "focusGained", "callOnKey", "callOnTouch", "callOnPress", "callOnRelease",
			"callOnDrag", "callOnClick", "callOnMeasure" };

	// The function index is the position of the called name in METHOD_NAMES.
	@Override
	public int invoke(final CallContext ctx, final int nArgs) {
		// The native instance is what the called table wraps; checkArgs is given whether it is a
		// bridge, since every case below casts it to NativeObjectBridge.
		final Object instance = getNativeInstance();
		checkArgs(instance instanceof NativeObjectBridge);
		// Takes what the push helper returns; cases that push nothing, such as the setters, leave
		// it at 0.
		int result = 0;

		switch (getFunctionIndex()) {
		case 0:
			// Positions are read straight from the x and y fields but written through setX and
			// setY, while move and setPosition (cases 39 and 40) write the fields directly.
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().x);
			break;
		case 1:
			((NativeObjectBridge) instance).getView().setX(getInt(ctx, 0));
			break;
		case 2:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().y);
			break;
		case 3:
			((NativeObjectBridge) instance).getView().setY(getInt(ctx, 0));
			break;
		case 4:
			result = pushObject(ctx, ((NativeObjectBridge) instance).getView().getTag());
			break;
		case 5:
			((NativeObjectBridge) instance).getView().setTag(getString(ctx, 0));
			break;
		case 6:
			result = pushObject(ctx, ((NativeObjectBridge) instance).getView().getId());
			break;
		case 7:
			((NativeObjectBridge) instance).getView().setId(getString(ctx, 0));
			break;
		case 8:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().isSelected());
			break;
		case 9:
			((NativeObjectBridge) instance).getView().validate();
			break;
		case 10:
			((NativeObjectBridge) instance).getView().invalidate();
			break;
		case 11:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().isValid());
			break;
		case 12:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getWidth());
			break;
		case 13:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getHeight());
			break;
		case 14:
			((NativeObjectBridge) instance).getView().setSelected(getBoolean(ctx, 0));
			break;
		case 15:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().isFocusable());
			break;
		case 16:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getForegroundColor());
			break;
		case 17:
			((NativeObjectBridge) instance).getView().setForegroundColor(getInt(ctx, 0));
			break;
		case 18:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getBackgroundColor());
			break;
		case 19:
			((NativeObjectBridge) instance).getView().setBackgroundColor(getInt(ctx, 0));
			break;
		case 20:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getFocusedForegroundColor());
			break;
		case 21:
			((NativeObjectBridge) instance).getView().setFocusedForegroundColor(getInt(ctx, 0));
			break;
		case 22:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getFocusedBackgroundColor());
			break;
		case 23:
			((NativeObjectBridge) instance).getView().setFocusedBackgroundColor(getInt(ctx, 0));
			break;
		case 24:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getBorderColor());
			break;
		case 25:
			((NativeObjectBridge) instance).getView().setBorderColor(getInt(ctx, 0));
			break;
		case 26:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getFocusedBorderColor());
			break;
		case 27:
			((NativeObjectBridge) instance).getView().setFocusedBorderColor(getInt(ctx, 0));
			break;
		// The font object is the cache key: a table already stored for it is pushed again, so
		// repeated getFont calls on an unchanged font return the same table, and only a font with
		// no stored table gets a new one from FontLib.
		case 28: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			final javax.microedition.graphics.Font font = bridge.getView().getFont();
			ScriptValue table = bridge.getValue(font);
			if (table == null) {
				table = FontLib.createFont(ctx.state, font);
				bridge.putValue(font, table);
			}
			result = pushObject(ctx, table);
		}
			break;
		// Only a table whose __native_instance is a Font is accepted; storing that table under the
		// font lets a later getFont return the very table the script passed in.
		case 29: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			final ScriptValue table = getTable(ctx, 0);
			final Object tableInstance = table.get("__native_instance");
			checkArgument(tableInstance instanceof javax.microedition.graphics.Font, "the argument has to be a Font");
			bridge.getView().setFont((javax.microedition.graphics.Font) tableInstance);
			bridge.putValue(tableInstance, table);
			break;
		}
		case 30:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getGravity());
			break;
		case 31:
			((NativeObjectBridge) instance).getView().setGravity(getInt(ctx, 0));
			break;
		case 32:
			((NativeObjectBridge) instance).getView().setFocusable(getBoolean(ctx, 0));
			break;
		case 33:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().hasBorder());
			break;
		// Four arguments give left, top, right and bottom. One
		// argument sets all four sides, e.g. setBorder(3) gives Insets(3, 3, 3, 3). Any other
		// count sets all sides to 0.
		case 34: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			int l = 0, t = 0, r = 0, b = 0;
			switch (nArgs) {
			case 4: {
				l = getInt(ctx, 0);
				t = getInt(ctx, 1);
				r = getInt(ctx, 2);
				b = getInt(ctx, 3);
			}
				break;
			case 1: {
				l = r = b = t = getInt(ctx, 0);
			}
				break;
			default:
				break;
			}
			final Insets inset = new Insets(l, t, r, b);
			bridge.getView().setBorder(inset);
			break;
		}
		case 35:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().isVisible());
			break;
		case 36:
			((NativeObjectBridge) instance).getView().setVisible(getBoolean(ctx, 0));
			break;
		case 37:
			((NativeObjectBridge) instance).getView().setBaseline(getInt(ctx, 0));
			break;
		case 38:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getBaseline());
			break;
		// move adds the offsets to the current fields, e.g. x = 10 with move(5, -2) gives x = 15
		// and y lowered by 2, while setPosition below replaces both values.
		case 39: {
			final NativeObjectBridge bridge0 = (NativeObjectBridge) instance;
			final int x = getInt(ctx, 0);
			final int y = getInt(ctx, 1);
			final BaseView bv = bridge0.getView();
			bv.x += x;
			bv.y += y;
		}
			break;
		case 40: {
			final NativeObjectBridge bridge0 = (NativeObjectBridge) instance;
			final int x = getInt(ctx, 0);
			final int y = getInt(ctx, 1);
			final BaseView bv = bridge0.getView();
			bv.x = x;
			bv.y = y;
		}
			break;
		// Same cache as getFont, keyed by the Style object, so AttributeFunctions builds a table
		// only when that Style has none stored yet.
		case 41: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			final Style attr = bridge.getView().getAttributes();
			ScriptValue table = bridge.getValue(attr);

			if (table == null) {
				table = AttributeFunctions.create(ctx.state, attr);
				bridge.putValue(attr, table);
			}
			result = pushObject(ctx, table);
		}
			break;
		case 42:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getContentWidth());
			break;
		case 43:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getContentHeight());
			break;
		case 44:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getContentTop());
			break;
		case 45:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getContentLeft());
			break;
		case 46:
			((NativeObjectBridge) instance).getView().setContentWidth(getInt(ctx, 0));
			break;
		case 47:
			((NativeObjectBridge) instance).getView().setContentHeight(getInt(ctx, 0));
			break;
		case 48:
			((NativeObjectBridge) instance).getView().setWidth(getInt(ctx, 0));
			break;
		case 49:
			((NativeObjectBridge) instance).getView().setHeight(getInt(ctx, 0));
			break;
		case 50:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getBorderPaddingWidth());
			break;
		case 51:
			result = pushLong(ctx, ((NativeObjectBridge) instance).getView().getBorderPaddingHeight());
			break;
		// A view with no container pushes a null table. Otherwise the container's table is looked
		// up on this view's bridge and, if missing, built through createView, which picks a
		// factory by the container's type, then stored so the next call returns it.
		case 52: {
			final NativeObjectBridge bridgeView0 = (NativeObjectBridge) instance;
			final ViewGroup vg = ((NativeObjectBridge) instance).getView().getContainer();
			ScriptValue table = null;
			if (vg != null) {
				table = bridgeView0.getValue(vg);
				if (table == null) {
					table = createView(ctx.state, vg);
					bridgeView0.putValue(vg, table);
				}
			}
			result = pushObject(ctx, table);
			break;
		}
		// A null table leaves the current container unchanged. Any other table must be the table of
		// a ViewGroup, which holds its bridge.
		case 53: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			final ScriptValue ghost = getTable(ctx, 0);
			if (ghost != null) {
				final Object ginst = ghost.get("__native_instance");
				checkArgument(ginst instanceof NativeObjectBridge
						&& ((NativeObjectBridge) ginst).getView() instanceof ViewGroup, "ViewParent has to be a ViewGroup");
				bridge.getView().setContainer((ViewGroup) ((NativeObjectBridge) ginst).getView());
			}
			break;
		}
		case 54:
			((NativeObjectBridge) instance).getView().setText(getString(ctx, 0));
			break;
		case 55:
			result = pushObject(ctx, ((NativeObjectBridge) instance).getView().getText());
			break;
		// A Size stored by setLayoutParams from a table yields that same table; otherwise
		// createFromNative builds a fresh table from the size.
		case 56: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			final Size size = bridge.getView().getState();
			ScriptValue table = bridge.getValue(size);
			if (table == null) {
				table = LayoutParamFunctions.createFromNative(size);
			}
			result = pushObject(ctx, table);
			break;
		}
		// One table argument either wraps a Size, which is installed as is, or supplies width and
		// height fields converted to int; in both cases the table is stored under the resulting
		// Size for getLayoutParams. Two arguments build a Size from width and height without
		// storing a table. Zero or any other count changes nothing.
		case 57:
			final NativeObjectBridge bridge1 = (NativeObjectBridge) instance;
			switch (nArgs) {
			case 1: {
				final ScriptValue __layoutparams = getTable(ctx, 0);
				final Object obj = __layoutparams.get("__native_instance");
				if (obj instanceof Size) {
					final Size size = (Size) obj;
					bridge1.getView().setState(size);
					bridge1.putValue(size, __layoutparams);
				} else {
					// Plain script table: build the size from its width and height fields
					final Object __script_width = __layoutparams.get("width");
					final Object __script_height = __layoutparams.get("height");
					final int width = (int) LuaState.fromDouble(__script_width);
					final int height = (int) LuaState.fromDouble(__script_height);
					final Size size0 = new Size(width, height);

					bridge1.getView().setState(size0);
					bridge1.putValue(size0, __layoutparams);
				}
			}
				break;
			case 2: {
				final int w = getInt(ctx, 0);
				final int h = getInt(ctx, 1);
				final Size sp = new Size(w, h);
				bridge1.getView().setState(sp);
			}
				break;
			case 0:
				break;
			}
			break;
		case 58:
			((NativeObjectBridge) instance).getView().refresh();
			break;
		case 59:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().isActive());
			break;
		case 60:
			((NativeObjectBridge) instance).getView().setActive(getBoolean(ctx, 0));
			break;
		case 61:
			((NativeObjectBridge) instance).getView().deactivate();
			break;
		case 62:
			((NativeObjectBridge) instance).getView().activate();
			break;
		// Two arguments are a view table and a key event table. Four are a view table, action,
		// keyCode and mod. Any other count pushes nil. A view table holds its bridge under
		// __native_instance.
		case 63: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			switch (nArgs) {
			case 2: {
				final ScriptValue view = getTable(ctx, 0);
				final ScriptValue event = getTable(ctx, 1);
				final Object v = view.get("__native_instance");
				final Object e = event.get("__native_instance");
				checkArgument(v instanceof NativeObjectBridge, "First Argument has to be a View");
				checkArgument(e instanceof Entity, "Second Argument has to be a KeyEvent");
				final BaseView2 bw = ((NativeObjectBridge) v).getView();
				final Entity ev = (Entity) e;
				result = pushBoolean(ctx, bridge.getView().dispatchKey(bw, ev));
			}
				break;
			case 4: {
				final Object v = getTable(ctx, 0).get("__native_instance");
				checkArgument(v instanceof NativeObjectBridge, "First Argument has to be a View");
				final BaseView2 bw = ((NativeObjectBridge) v).getView();
				final int action = getInt(ctx, 1);
				final int keyCode = getInt(ctx, 2);
				final int mod = getInt(ctx, 3);

				// Reuse the cached key event object if one was created before
				Entity ev = null;
				// The key event's table is cached on the bridge under the fixed key
				// "KeyEvent#OnKey", so every four-argument call on this view can reuse one Entity.
				final ScriptValue sv = bridge.getValue("KeyEvent#OnKey");
				if (sv != null) {
					ev = (Entity) sv.get("__native_instance");
				}
				// Any nonzero mod becomes modifier 1, e.g. mod 4 gives (byte) 1.
				final Entity key = new Entity(action, keyCode, (mod == 0) ? (byte) 0 : (byte) 1);
				if (ev == null) {
					ev = key;
				} else {
					// The cached object takes this call's action, key code and modifier.
					key.copyTo(ev);
				}
				// Only the first call builds a table through KeyEventBinding; later calls store
				// the cached table again.
				bridge.putValue("KeyEvent#OnKey", sv == null ? KeyEventBinding.create(ctx.state, ev) : sv);
				result = pushBoolean(ctx, bridge.getView().dispatchKey(bw, ev));
			}
				break;
			default: {
				result = pushNil(ctx);
			}
				break;
			}
		}
			break;
		// Four arguments are a view table, x, y and action; two are a view table and a point event
		// table. Any other count pushes nothing and returns 0, unlike callOnKey, which pushes nil.
		case 64: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			switch (nArgs) {
			case 4: {
				final Object v = getTable(ctx, 0).get("__native_instance");
				checkArgument(v instanceof NativeObjectBridge, "First Argument has to be a View");
				final int px = getInt(ctx, 1);
				final int py = getInt(ctx, 2);
				final int action = getInt(ctx, 3);

				// Reuse the cached point event object if one was created before
				Position pe = null;
				// Same reuse as callOnKey, cached under the fixed key "PointEvent#OnTouch".
				final ScriptValue sv = bridge.getValue("PointEvent#OnTouch");
				if (sv != null) {
					pe = (Position) sv.get("__native_instance");
				}
				// Action 0 maps to 0, action 2 to 2 and every other value to 1, e.g. action 5
				// gives (byte) 1.
				final Position point = new Position(px, py, (action == 0) ? (byte) 0
						: ((action == 2) ? (byte) 2 : (byte) 1));
				if (pe == null) {
					pe = point;
				} else {
					// The cached object takes this call's coordinates and action.
					point.copyTo(pe);
				}
				bridge.putValue("PointEvent#OnTouch", sv == null ? PointerEventBinding.create(ctx.state, pe) : sv);
				result = pushBoolean(ctx, bridge.getView().dispatchTouch(pe));
			}
				break;
			case 2: {
				final ScriptValue view = getTable(ctx, 0);
				final ScriptValue event = getTable(ctx, 1);
				final Object v = view.get("__native_instance");
				final Object e = event.get("__native_instance");
				checkArgument(v instanceof NativeObjectBridge, "First Argument has to be a View");
				checkArgument(e instanceof Position, "Second Argument has to be a PointEvent");
				final Position pe = (Position) e;
				result = pushBoolean(ctx, bridge.getView().dispatchTouch(pe));
			}
				break;
			default: {
				result = 0;
			}
				break;
			}
		}
			break;
		case 65:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().press());
			break;
		case 66:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().release());
			break;
		case 67: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			final int x = getInt(ctx, 0);
			final int y = getInt(ctx, 1);
			// callOnDrag passes the point to handlePoint and pushes its boolean result.
			result = pushBoolean(ctx, bridge.getView().handlePoint(x, y));
		}
			break;
		case 68:
			result = pushBoolean(ctx, ((NativeObjectBridge) instance).getView().performAction());
			break;
		case 69: {
			final NativeObjectBridge bridge = (NativeObjectBridge) instance;
			final int w = getInt(ctx, 0);
			final int h = getInt(ctx, 1);
			// callOnMeasure hands the width and height to remeasure and pushes nothing back.
			bridge.getView().remeasure(w, h);
		}
			break;
		}
		// An index that matches no case leaves result at 0.
		return result;
	}

}
