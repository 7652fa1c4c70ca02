/*
 * Binds a ScrollView for scripts by adding 27 scroll functions to the base and view group bindings
 * inherited from ViewFunctions. create builds the table over a NativeObjectBridge and calls
 * addValue so the view's events reach that table. invoke handles slots 0x5b–0x75, mostly as direct
 * pass-throughs to ScrollView getters and setters, and hands any other slot to ViewFunctions.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.d.entity.Position;
import com.lannetra.ui.widget.BaseView2;
import com.lannetra.ui.widget.ScrollView;

public final class ScrollFunctions extends ViewFunctions {

	/**
	 * Each name's slot is 91 plus its index here. For example, checkInsideView at index 21 lands
	 * on 112, case 0x70. Reordering this list remaps script names to different operations.
	 */
	private static String[] scrollFunctionNames = {
		"enableScrollBar",
		"disableScrollBar",
		"getOffsetX",
		"getOffsetY",
		"setOffsetX",
		"setOffsetY",
		"getViewportWidth",
		"getViewportHeight",
		"setScrollBarOffset",
		"getScrollBarOffsetX",
		"getScrollBarOffsetY",
		"scrollDownFocus",
		"scrollRightFocus",
		"scrollUpFocus",
		"scrollLeftFocus",
		"selectNewView",
		"isInsideViewport",
		"setScrollStepHeight",
		"getScrollStepHeight",
		"getBarWidth",
		"getBarHeight",
		"checkInsideView",
		"getVerticalScrollableLength",
		"getHorizontalScrollableLength",
		"setResetScrollWhenBlur",
		"setMixSelect",
		"isMixSelect"
	};
	/**
	 * 118 slots: base and view group names fill 0–90, and the scroll names occupy 91–117.
	 */
	private static final String[] allFunctionNames = new String[scrollFunctionNames.length + 91];
	static {
		// METHOD_NAMES.length plus viewMethodNames.length must equal 91. The scroll names are
		// placed at a fixed 91, and case labels 0x5b–0x75 (91–117) rely on that.
		System.arraycopy(METHOD_NAMES, 0, allFunctionNames, 0, METHOD_NAMES.length);
		System.arraycopy(viewMethodNames, 0, allFunctionNames, METHOD_NAMES.length,
			viewMethodNames.length);
		System.arraycopy(scrollFunctionNames, 0, allFunctionNames, 91,
			scrollFunctionNames.length);
	}

	public static ScriptValue create(LuaState vm, ScrollView view) {
		NativeObjectBridge bridge = new NativeObjectBridge(view, vm);
		ScriptValue library =
			newTable(vm, bridge, allFunctionNames,
				new ScrollFunctions().getClass());
		// addValue has to follow newTable, since the bridge builds the view's event handlers
		// around the returned table.
		bridge.addValue(library);
		return library;
	}

	/**
	 * checkInsideView branches on the script argument count, nArgs.
	 */
	@Override
	public final int invoke(CallContext info, int nArgs) {
		Object nativeObject = getNativeInstance();
		// The table's native instance is the bridge, not the view, so each case reaches the
		// ScrollView through getView().
		checkArgs(nativeObject instanceof NativeObjectBridge);
		int retVal;

		switch (getFunctionIndex()) {
			// enableScrollBar makes the bar when there is none, while disableScrollBar removes the
			// bar directly.
			case 0x5b: {
				// enableScrollBar
				((ScrollView)((NativeObjectBridge)nativeObject).getView()).enableScrollbar();
				retVal = 0;
				break;
			}
			case 0x5c: {
				// disableScrollBar
				((ScrollView)((NativeObjectBridge)nativeObject).getView()).removeScrollbar();
				retVal = 0;
				break;
			}
			case 0x5d: {
				// getOffsetX
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getScrollX());
				break;
			}
			case 0x5e: {
				// getOffsetY
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getScrollY());
				break;
			}
			case 0x5f: {
				// setOffsetX
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				// The offset setters read one integer and return no values.
				int x = getInt(info,0);
				((ScrollView)bridge.getView()).setScrollX(x);
				retVal = 0;
				break;
			}
			case 0x60: {
				// setOffsetY
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				int y = getInt(info,0);
				((ScrollView)bridge.getView()).setScrollY(y);
				retVal = 0;
				break;
			}
			case 0x61: {
				// getViewportWidth
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getViewportWidth());
				break;
			}
			case 0x62: {
				// getViewportHeight
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getViewportHeight());
				break;
			}
			// setScrollBarOffset reads left then top and passes both to setContentOffset; the two
			// getters that follow read these offsets back one axis at a time.
			case 0x63: {
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				int left = getInt(info,0);
				int top = getInt(info,1);
				((ScrollView)bridge.getView()).setContentOffset(left,top);
				retVal = 0;
				break;
			}
			case 0x64: {
				// getScrollBarOffsetX
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getContentOffsetX());
				break;
			}
			case 0x65: {
				// getScrollBarOffsetY
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getContentOffsetY());
				break;
			}
			// The four focus-scroll functions push the boolean the ScrollView returns when moving
			// focus in that direction.
			case 0x66: {
				// scrollDownFocus
				retVal = pushBoolean(info,
						((ScrollView)((NativeObjectBridge)nativeObject).getView()).focusDown());
				break;
			}
			case 0x67: {
				// scrollRightFocus
				retVal = pushBoolean(info,
						((ScrollView)((NativeObjectBridge)nativeObject).getView()).focusRight());
				break;
			}
			case 0x68: {
				// scrollUpFocus
				retVal = pushBoolean(info,
						((ScrollView)((NativeObjectBridge)nativeObject).getView()).focusUp());
				break;
			}
			case 0x69: {
				// scrollLeftFocus
				retVal = pushBoolean(info,
						((ScrollView)((NativeObjectBridge)nativeObject).getView()).focusLeft());
				break;
			}
			// selectNewView takes a view table whose __native_instance must be a BaseView2, and
			// pushes the result of tryFocusItem.
			case 0x6a: {
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				ScriptValue table = getTable(info, 0);
				Object val = table.get("__native_instance");
				checkArgument(val instanceof BaseView2,
				"Argument has to be a instanceof View.");
				BaseView2 view = (BaseView2)val;
				retVal = pushBoolean(info,
						((ScrollView)bridge.getView()).tryFocusItem(view));
				break;
			}
			// isInsideViewport follows the same argument rule and pushes whether the item is
			// visible.
			case 0x6b: {
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				ScriptValue table = getTable(info, 0);
				Object val = table.get("__native_instance");
				checkArgument(val instanceof BaseView2,
				"Argument has to be a instanceof View.");
				BaseView2 view = (BaseView2)val;
				retVal = pushBoolean(info,
						((ScrollView)bridge.getView()).isItemVisible(view));
				break;
			}
			// setScrollStepHeight and getScrollStepHeight store and read the ScrollView's scroll
			// steps.
			case 0x6c: {
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				int stepHeight = getInt(info,0);
				((ScrollView)bridge.getView()).setScrollSteps(stepHeight);
				retVal = 0;
				break;
			}
			case 0x6d: {
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getScrollSteps());
				break;
			}
			// getBarWidth and getBarHeight report the scroll bar's dimensions.
			case 0x6e: {
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getScrollbarWidth());
				break;
			}
			case 0x6f: {
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getScrollbarHeight());
				break;
			}
			case 0x70: {
				// checkInsideView
				ScrollView view = (ScrollView)((NativeObjectBridge)nativeObject).getView();
				// With one argument, a table wrapping a Position is tested with dispatchPointer
				// and one wrapping a view with isItemVisible. With two arguments, the integers
				// left and top go to isInside. Any other count pushes false without reading
				// arguments.
				switch (nArgs) {
					default: {
						retVal = pushBoolean(info, false);
						break;
					}
					case 1: {
						ScriptValue table = getTable(info, 0);
						Object val = table.get("__native_instance");
							if (val instanceof Position) {
								Position pointEvent = (Position)val;
								retVal = pushBoolean(info,view.dispatchPointer(pointEvent));
							} else if (val instanceof BaseView2) {
								BaseView2 item = (BaseView2)val;
								retVal = pushBoolean(info,view.isItemVisible(item));
							} else {
								// A value of any other type goes to checkArgument with false and a
								// message, and false is pushed after it.
								checkArgument(false,
									"object not supported. only support PointEvent or View.");
								retVal = pushBoolean(info, false);
							}
						break;
					}
					case 2: {
						int left = getInt(info,0);
						int top = getInt(info,1);
						retVal = pushBoolean(info, view.isInside(left,top));
						break;
					}
				}
				break;
			}
			// getVerticalScrollableLength reports getMaxScrollY; the next slot reports
			// getMaxScrollX as the horizontal length.
			case 0x71: {
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getMaxScrollY());
				break;
			}
			case 0x72: {
				retVal = pushLong(info, ((ScrollView)((NativeObjectBridge)nativeObject).getView())
						.getMaxScrollX());
				break;
			}
			case 0x73: {
				// setResetScrollWhenBlur
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				boolean flag = getBoolean(info,0);
				((ScrollView)bridge.getView()).setResetScrollWhenBlur(flag);
				retVal = 0;
				break;
			}
			// setMixSelect and isMixSelect write and read the ScrollView's allow-fallback flag.
			case 0x74: {
				// setMixSelect
				NativeObjectBridge bridge = (NativeObjectBridge)nativeObject;
				boolean flag = getBoolean(info,0);
				((ScrollView)bridge.getView()).setAllowFallback(flag);
				retVal = 0;
				break;
			}
			case 0x75: {
				// isMixSelect
				retVal = pushBoolean(info, ((ScrollView)((NativeObjectBridge)
							nativeObject).getView()).isAllowFallback());
				break;
			}
			default: {
				// Slots below 0x5b belong to the base and view group functions in ViewFunctions.
				retVal = super.invoke(info, nArgs);
				break;
			}
		}
		return retVal;
	}
}
