/*
 * Shows one view of a parsed XML UI as the content of a script window. loadScript parses the file
 * into a registry. bindById and bindByName look a view up there, give it a script table that is
 * made once and cached in views, and make it the content through setUi. Paint, key and touch
 * events then go first to that view, each under the vm's lock. They reach the VMWindow only when
 * the view does not consume them.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;
import com.lannetra.ks.core.bridge.VMWindow;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.XmlUIParser;
import com.lannetra.ui.widget.BaseView2;
import com.lannetra.viewer.Scene;

import java.util.Hashtable;

import javax.microedition.graphics.Graphics;

/**
 * The window ("XWin") that shows a view of an XML UI: loadManifest parses the UI, setView* makes
 * one of its views the window's content, which is then painted and gets the keys and touches.
 */
public final class ScriptWidget extends VMWindow {

	private ResourceRegistry registry;
	private BaseView2 ui;
	private ScriptValue viewState;
	private ScriptValue scriptObject;
	// view -> its script table, so a view is bound once
	private final Hashtable views = new Hashtable();

	public ScriptWidget(LuaState vm, Scene scene, int width, int height) {
		super(vm, scene, width, height);
	}

	public ScriptWidget(LuaState vm, Scene scene, int x, int y, int width, int height) {
		super(vm, scene, x, y, width, height);
	}

	/**
	 * Parses the UI file (a manifest or layout) with the task's resources.
	 *
	 * @return false if it cannot be parsed
	 */
	public final boolean loadScript(String file) {
		try {
			// When the parser throws, registry is not assigned, so a registry from an earlier
			// successful load stays in use while false is returned.
			registry = new XmlUIParser(vm.getResourceManager()).parse(file);
		} catch (Exception e) {
			return false;
		}
		return registry != null;
	}

	/**
	 * Makes view the content of the window, measured to the window's size.
	 */
	public final boolean setUi(BaseView2 view) {
		if (view == null)
			return false;
		synchronized (vm) {
			ui = view;
			// This is null when the view was never bound, for example when setUi is called
			// directly with a view that bind has not seen.
			viewState = (ScriptValue) views.get(view);
			ui.remeasure(getWidth(), getHeight());
		}
		repaint();
		return true;
	}

	public final ScriptValue bindById(String id) {
		return registry == null ? null : bind(registry.getView(id));
	}

	public final ScriptValue bindByName(String name) {
		return registry == null ? null : bind(registry.getKspResource(name));
	}

	private ScriptValue bind(BaseView2 view) {
		if (view == null)
			return null;
		ScriptValue table = (ScriptValue) views.get(view);
		if (table == null) {
			table = ViewMethodDispatcher.createView(vm, view);
			// The table is stored before setUi so that setUi finds it and sets viewState; binding
			// the same view again returns the same table.
			views.put(view, table);
		}
		setUi(view);
		return table;
	}

	/** The table of the view shown, or null. */
	public final ScriptValue getViewState() {
		return viewState;
	}

	/** The view factory over the loaded UI, or null before loadManifest. */
	public final ScriptValue getScriptObject() {
		// The factory is made on the first call after a successful load and is reused afterwards,
		// also after a later loadScript.
		if (scriptObject == null && registry != null)
			scriptObject = ViewFactoryFunctions.create(vm, registry);
		return scriptObject;
	}

	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		if (ui != null && !keepPainting) {
			synchronized (vm) {
				ui.paint(g);
			}
		}
	}

	@Override
	public final boolean accept(Entity evt) {
		if (ui != null) {
			synchronized (vm) {
				// A key the view does not consume falls through to the window's own handling.
				if (ui.dispatchKey(null, evt))
					return true;
			}
		}
		return super.accept(evt);
	}

	@Override
	public final boolean accept(Position position) {
		if (ui != null) {
			synchronized (vm) {
				if (ui.dispatchTouch(position))
					return true;
			}
		}
		return super.accept(position);
	}
}
