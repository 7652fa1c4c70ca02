package com.lannetra.ks.core.bridge;

import com.lannetra.ks.core.resource.KeyEventHandler;
import com.lannetra.ks.core.resource.ScriptRunner;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.d.ui.FrameRenderer;
import com.lannetra.d.ui.LabelItem;
import com.lannetra.d.ui.ScrollListener;
import com.lannetra.d.ui.TextListener;
import com.lannetra.d.ui.Widget;
import com.lannetra.d.ui.WidgetListener;

import java.util.Hashtable;

/**
 * Connects a widget to its script table: painting, actions, text changes and
 * size changes of the widget are forwarded to the callbacks of the table.
 */
public final class ComponentBinding implements FrameRenderer, WidgetListener,
		ScrollListener, TextListener, ScriptRunner {

	/**
	 * the script font tables set by setContentFont, keyed by the widget.
	 */
	Hashtable fontTables;

	/**
	 * table which is extracted from script to hold the callback methods.
	 */
	private ScriptValue table;

	/**
	 * the arguments passed to the paint callbacks.
	 */
	private Object[] args;

	/**
	 * the subjected canvas as a render component.
	 */
	private Widget component;

	/**
	 * current common vm engine environment.
	 */
	private LuaState vm;

	/**
	 * Constructs a new instance which associated to a specified component and
	 * the lua vm instance.
	 * 
	 * @param component
	 *            the object which represent the widget.
	 * @param vm
	 *            the lua vm instance.
	 */
	public ComponentBinding(Widget component, LuaState vm) {
		this.component = component;
		this.vm = vm;
	}

	/**
	 * take the component as owner entity.
	 * @return the bound component.
	 */
	public final Widget getComponent() {
		return this.component;
	}

	/**
	 * forwards the two values to the onResize callback of the table.
	 * @param cx the first value.
	 * @param cy the second value.
	 */
	@Override
	public final void onScroll(int cx, int cy) {
		// attach must run before any callback, since table is null until then.
		ScriptFunction function = (ScriptFunction) table.get("onResize");
		if (function != null) {
			call(function, new Object[]{table, LuaState.toNumber(cx), LuaState.toNumber(cy)});
		}
	}

	/**
	 * binds the script table, registers the key handler and this listener on
	 * the component and prepares the paint arguments.
	 * @param obj the script element based on tables.
	 */
	public final void attach(ScriptValue obj) {
		this.table = obj;
		this.component.setHandler(new KeyEventHandler(vm, table, this));
		this.component.setListener(this);
		if (component.isCustomPainted()) {
			// The paint arguments are table, the canvas value and a third slot left null. They are
			// prepared here only when isCustomPainted is true.
			args = new Object[] {table, vm.graphicsValue, null};
		}
	}

	/**
	 * locks or unlocks scrolling when the component is a label item.
	 * @param enabled the new lock state.
	 */
	public final void setEnabled(boolean enabled) {
		// Only LabelItem components react; for any other component this does nothing.
		if (component instanceof LabelItem) {
			((LabelItem) component).setScrollLocked(enabled);
		}
	}

	@Override
	public final void onTextChanged(String newValue) {
		ScriptFunction function = (ScriptFunction) table.get("onTextChanged");
		if (function != null) {
			call(function, new Object[] { table, newValue });
		}
	}

	@Override
	public final void paintNormal(javax.microedition.graphics.Graphics canvas) {
		ScriptFunction function = (ScriptFunction) table.get("paintBlur");
		synchronized (vm) {
			if (function != null) {
				// The renderer receives the canvas before the callback runs, and both steps happen
				// under the vm lock.
				vm.graphicsContext.setGraphics(canvas);
				vm.call(function, args);
			} else{
				function = (ScriptFunction) table.get("paint");
				args = new Object[] {table, vm.graphicsValue, null};
				if (function != null) {
					vm.graphicsContext.setGraphics(canvas);
					vm.call(function, args);
				}
			}
		}
	}

	@Override
	public final boolean handleAction(Widget c, int state) {
		ScriptFunction function = (ScriptFunction) table.get("onAction");
		if (function != null) {
			call(function, new Object[] { table, LuaState.toNumber(state)});
			// true reports the action as handled by onAction; false means the table has no
			// onAction.
			return true;
		}
		return false;
	}

	@Override
	public final Object[] call(ScriptFunction sf, Object[] _params) {
		// Returns null when sf is null. A null _params means no arguments.
		Object[] ret = null;
		if (sf != null) {
			synchronized (this.vm) {
				if (_params == null) {
					ret = vm.call(sf, null);
				} else {
					ret = vm.call(sf, _params);
				}
			}
		}
		return ret;
	}

	/**
	 * After release all references are null, so any later callback throws NullPointerException.
	 */
	public final void release() {
		this.component = null;
		this.vm = null;
		this.table = null;
		this.args = null;
		this.fontTables = null;
	}

	@Override
	public final void callVoid(ScriptFunction sf, Object[] _params) {
		if (sf != null) {
			synchronized (this.vm) {
				if (_params == null) {
					vm.call(sf, null);
				} else {
					vm.call(sf, _params);
				}
			}
		}
	}

	@Override
	public final void paintFocused(javax.microedition.graphics.Graphics canvas) {
		ScriptFunction function = (ScriptFunction) table.get("paintFocus");
		synchronized (vm) {
			if (function != null) {
				vm.graphicsContext.setGraphics(canvas);
				vm.call(function, args);
			} else{
				function = (ScriptFunction) table.get("paint");
				args = new Object[] {table, vm.graphicsValue, null};
				if (function != null) {
					vm.graphicsContext.setGraphics(canvas);
					vm.call(function, args);
				}
			}
		}
	}

	/**
	 * dispatches the actions 0 and 1 of the component to itself.
	 */
	public final void sendClickEvent() {
		// Actions 0 and 1 are dispatched in that order, with the component as its own source.
		this.component.handleAction(component, 0);
		this.component.handleAction(component, 1);
	}

	/**
	 * forwards a size change to the onSize callback of the table.
	 */
	@Override
	public final void onChange() {
		ScriptFunction function = (ScriptFunction) table.get("onSize");
		if (function != null) {
			call(function, new Object[] { table });
		}
	}
}
