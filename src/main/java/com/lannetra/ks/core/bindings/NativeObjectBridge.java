/*
 * Connects one native view to its script table. It installs handlers that route the view's key,
 * touch, click, drag, draw and measure events to that table, caches script wrappers for related
 * native objects, and runs script functions under a lock on the VM. Callers construct it, create
 * the table, then call addValue with that table.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.resource.ClickListener;
import com.lannetra.ks.core.resource.DragListener;
import com.lannetra.ks.core.resource.DrawListener;
import com.lannetra.ks.core.resource.ScriptRunner;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.BaseView2;
import com.lannetra.ui.widget.KeyHandler;
import com.lannetra.ui.widget.MeasureHandler;
import com.lannetra.ui.widget.TouchHandler;

import java.util.Hashtable;

public final class NativeObjectBridge implements NativeObjectCache,
ScriptRunner {

	private KeyHandler keyHandler;
	private TouchHandler touchHandler;
	private ClickListener clickListener;
	private DragListener dragListener;
	private DrawListener drawListener;
	private MeasureHandler measureHandler;

	/**
	 * Created lazily by putValue; while it is null, getValue returns null.
	 */
	private Hashtable valueTable;

	private ScriptValue vmValue;
	private BaseView2 view;

	private LuaState vm;

	public NativeObjectBridge(BaseView2 view, LuaState vm) {
		this.view = view;
		this.vm = vm;
	}

	@Override
	public final ScriptValue getValue(Object key) {
		return (valueTable != null) ? (ScriptValue)valueTable.get(key) : null;
	}

	/**
	 * Drops every cached wrapper at once; the next putValue starts a fresh table.
	 */
	public final void reset() {
		valueTable = null;
	}

	@Override
	public final void addValue(ScriptValue value) {
		// Each call rebuilds all six handlers and replaces the ones on the view, so calling it
		// again retargets events to the new table.
		this.vmValue = value;

		keyHandler = new KeyHandler(vm, vmValue, this);
		touchHandler = new TouchHandler(vm, vmValue, this);
		clickListener = new ClickListener(vmValue, this);
		dragListener = new DragListener(vmValue, this);
		drawListener = new DrawListener(vm, vmValue, this);
		measureHandler = new MeasureHandler(vmValue, this);

		view.setKeyHandler(keyHandler);
		view.setTouchHandler(touchHandler);
		view.setActionHandler(clickListener);
		view.setPointHandler(dragListener);
		view.setDrawHandler(drawListener);
		view.setMeasureHandler(measureHandler);
	}

	@Override
	public final void putValue(Object key, ScriptValue value) {
		if (valueTable == null) {
			valueTable = new Hashtable();
		}
		valueTable.put(key, value);
	}

	@Override
	public final Object[] call(ScriptFunction func, Object[] args) {
		Object[] result = null;
		if (func != null) {

			// Locking on the VM serializes script calls made through this bridge. A null func
			// returns null without calling anything.
			synchronized (vm) {
				if (args == null) {
					result = vm.call((Object)func, (Object[])null);
			}else{
					result = vm.call(func, args);
			}
			}
		}
		return result;
	}

	public final BaseView2 getView() {
	return view;
	}

	@Override
	public final void callVoid(ScriptFunction func, Object[] args) {
		if (func != null) {

			synchronized (vm) {
				if (args == null) {
					vm.call((Object)func, (Object[])null);
			} else {
					vm.call(func, args);
			}
			}
		}
	}

	public final void remove(Object item) {
		if (valueTable != null) {
			valueTable.remove(item);
		}
	}
}
