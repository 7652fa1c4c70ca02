/*
 * Connects a ViewComponent to a script table and routes paint, key, pointer and command events
 * from the canvas to script functions. The constructor attaches the canvas to the scene, saves the
 * canvas's existing listeners and installs this window as all four of them. Each event therefore
 * goes to a script handler when one is set or found on vmObject, and to the saved listener
 * otherwise. Handlers come from CanvasBinding or are looked up by name on the first event that
 * arrives without one. Each event entry point synchronizes on the LuaState, and argument arrays
 * are built once and then reused.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Painter;
import com.lannetra.d.entity.Position;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.log.Logger;
import com.lannetra.viewer.AnimatedCommand;
import com.lannetra.viewer.Command;
import com.lannetra.viewer.ComponentBinder;
import com.lannetra.viewer.Scene;
import com.lannetra.viewer.ViewComponent;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

public class VMWindow implements CarrierVisitor, EntityFilter,
		Painter, PositionFilter {

	static {
		Logger.getLogger("VMWindow");
	}

	protected ViewComponent canvas;

	protected LuaState vm;

	/**
	 * The script table from CanvasBinding: slot 0 of every handler argument array, and the place
	 * where the default handler names are looked up.
	 */
	protected ScriptValue vmObject;

	/**
	 * Maps each Command built by addCommand to the script table that described it; visit uses it
	 * to tell script commands from all others.
	 */
	private Hashtable commandMap;

	private Object[] paintArgs;
	private Object[] commandArgs;
	private Object[] keyArgs;
	private Object[] pointArgs;
	/**
	 * These hold the first event object received; later events are copied into them, so the script
	 * binding created over them sees the new values.
	 */
	private Entity keyEvent;
	private Position pointEvent;

	/**
	 * These are the listeners the canvas had before this window replaced them; events with no
	 * script handler are passed on to them.
	 */
	private Painter chainedPaintListener;

	private PositionFilter chainedPointListener;

	private CarrierVisitor chainedCommandListener;

	private EntityFilter chainedKeyListener;

	private ScriptFunction paintHandler;

	private ScriptFunction keyHandler;

	private ScriptFunction pointHandler;

	private ScriptFunction commandHandler;

	/**
	 * Taken from element 1 of the paint call's result; it is false when that element is not a
	 * Boolean.
	 */
	protected boolean keepPainting;

	private VMWindow(LuaState vm, Scene factory, ViewComponent canvas) {
		this.canvas = canvas;
		this.vm = vm;
		this.commandMap = new Hashtable();
		new ComponentBinder(Objects.requireNonNull(this.canvas))
				.attach(factory);
		// The listeners are read only after the scene attach and before this window installs
		// itself, so the saved ones are whatever the canvas held at that point.
		this.chainedCommandListener = this.canvas.commandVisitor;
		this.chainedPointListener = this.canvas.getPointerListener();
		this.chainedKeyListener = this.canvas.getKeyListener();
		this.chainedPaintListener = this.canvas.getListener();
		this.canvas.setCommandListener(this);
		this.canvas.setKeyListener(this);
		this.canvas.setPointerListener(this);
		this.canvas.setListener(this);
		// onCreate runs last, after the listeners are installed but while vmObject is still null.
		onCreate();
	}

	protected VMWindow(LuaState vm, Scene factory, int x, int y,
			int width, int height) {
		this(vm, factory,
				new SizedLayout(x, y, width, height));
	}

	protected VMWindow(LuaState vm, Scene factory, int width,
			int height) {
		this(vm, factory, new SizedLayout(width, height));
	}

	/**
	 * Unlike invokeHandler, this returns the call's result array, or null when there is no handler
	 * or the call throws.
	 */
	private Object[] callHandler(
			ScriptFunction handler, Object[] obj) {
		Object[] result = null;
		try {
			if (handler != null) {
				if (obj == null) {
					result = vm.call((Object) handler, (Object[]) null);
				} else {
					result = vm.call(handler, obj);
				}
			}
		} catch (Throwable t) {
			// script errors are ignored
		}
		return result;
	}

	/**
	 * x and y set the scroll offsets, not the position; for example, setBounds(0, 40, 100, 80)
	 * scrolls down by 40 and repaints the rectangle at (0, 40) of size 100 by 80.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		ViewComponent view = this.canvas;
		view.setScrollX(x);
		view.setScrollY(y);
		view.setWidth(width);
		view.setHeight(height);
		view.repaintRegion(x, y, width, height);
	}

	@Override
	public final void visit(Carrier carrier) {
		Object[] args = null;
		synchronized (vm) {
			// Only commands added through addCommand are in commandMap; all others go straight
			// to the chained listener.
			if (commandMap.containsKey(carrier.getOwner())) {
				if (commandHandler != null) {
					// On Command Event
					if (commandArgs == null) {
						args = new Object[] {
								vmObject,
								commandMap.get(carrier.getOwner()) };
						// The array is made on the first command event; later events overwrite
						// slot 1 with the table of the command just triggered.
						commandArgs = args;
					} else {
						commandArgs[1] = commandMap.get(carrier
								.getOwner());
					}
					args = commandArgs;
					invokeHandler(commandHandler, args);
				} else {
					// A "cmdclick" field found here is kept, so later events take the branch
					// above.
					commandHandler = (ScriptFunction) vmObject
							.get("cmdclick");
					if (commandHandler != null) {
						if (commandArgs == null) {
							args = new Object[] {
									vmObject,
									commandMap.get(carrier.getOwner()) };
							commandArgs = args;
						}
						args = commandArgs;
						invokeHandler(commandHandler,
								args);
					} else if (chainedCommandListener != null) {
						chainedCommandListener.visit(carrier);
					}
				}
			} else if (chainedCommandListener != null) {
				chainedCommandListener.visit(carrier);
			}
		}
	}

	protected final void setPaintHandler(ScriptFunction handler) {
		this.paintHandler = handler;
		// The slots hold the script table, the VM's graphics value, and a third slot left null;
		// vmObject is read now, so it must already be set.
		this.paintArgs = new Object[] { vmObject, this.vm.graphicsValue,
				null };
	}

	/**
	 * Any Throwable from the call, script errors included, is swallowed, and no result is
	 * returned.
	 */
	public final void invokeHandler(ScriptFunction handler,
			Object[] args) {
		try {
			if (handler != null) {
				if (args == null) {
					vm.call((Object) handler, (Object[]) null);
				} else {
					vm.call(handler, args);
				}
			}
		} catch (Throwable t) {
			// script errors are ignored
		}
	}

	@Override
	public void paint(javax.microedition.graphics.Graphics g) {
		synchronized (vm) {
			try {
				if (paintHandler != null) {
					// The graphics context receives this frame's Graphics before the call, so the
					// graphics value in paintArgs draws onto it.
					vm.graphicsContext.setGraphics(g);
					Object[] result = vm.call(
							paintHandler, paintArgs);
					// keepPainting changes only when the result has at least two elements; for
					// example, element 1 equal to true gives true, a number gives false, and a
					// one-element result leaves it unchanged.
					if (result != null && result.length > 1) {
						Object value = result[1];
						if (value instanceof Boolean) {
							keepPainting = ((Boolean) value)
									.booleanValue();
						} else {
							keepPainting = false;
						}
					}
				} else {
					// On a frame that finds the "paint" field, the script is not called until the
					// next frame; the chained painter runs only when no such field exists.
					paintHandler = (ScriptFunction) vmObject
							.get("paint");
					if (paintHandler != null) {
						paintArgs = new Object[] { vmObject,
								vm.graphicsValue, null };
					} else {
						if (chainedPaintListener != null) {
							chainedPaintListener.paint(g);
						}
					}
				}
			} catch (Throwable t) {
				// script errors are ignored
			}
		}
	}

	@Override
	public boolean accept(Entity evt) {
		Object[] args = null;
		synchronized (vm) {
			if (keyHandler != null) {
				if (keyArgs == null) {
					keyEvent = evt;
					keyArgs = new Object[] {
							vmObject,
							KeyEventBinding.create(vm, keyEvent) };
					args = keyArgs;
				} else {
					// The contents are copied into the stored event, so the key binding created on
					// the first event reflects this one.
					evt.copyTo(keyEvent);
					args = keyArgs;
				}
				invokeHandler(keyHandler, args);
			} else {
				keyHandler = (ScriptFunction) vmObject
						.get("keyclick");
				if (keyHandler != null) {
					if (keyArgs == null) {
						keyEvent = evt;
						keyArgs = new Object[] {
								vmObject,
								KeyEventBinding.create(vm, keyEvent) };
						args = keyArgs;

					} else {
						args = keyArgs;
					}
					invokeHandler(keyHandler, args);
				} else if (chainedKeyListener != null) {
					if (keyArgs == null) {
						keyEvent = evt;
					} else {
						evt.copyTo(keyEvent);
					}
					// Only on this path does the caller get a listener's answer; every
					// script-handled or unhandled key returns true.
					return chainedKeyListener.accept(keyEvent);
				}
			}
		}
		return true;
	}

	@Override
	public boolean accept(Position position) {
		Object[] retval = null;
		synchronized (vm) {
			if (pointHandler != null) {
				if (pointArgs == null) {
					pointEvent = position;
					pointArgs = new Object[] {
							vmObject,
							PointerEventBinding.create(vm, pointEvent) };
				} else {
					position.copyTo(pointEvent);
				}
				retval = callHandler(
						pointHandler, pointArgs);
			} else {
				pointHandler = (ScriptFunction) vmObject
						.get("onPoint");
				if (pointHandler != null) {
					if (pointArgs == null) {
						pointEvent = position;
						pointArgs = new Object[] {
								vmObject,
								PointerEventBinding.create(vm, pointEvent) };
					}
					retval = callHandler(
							pointHandler, pointArgs);
				} else if (chainedPointListener != null) {
					// The chained listener's answer is discarded, so this path returns false.
					chainedPointListener.accept(position);
				}
			}
			// Only a Boolean true at element 1 gives true; a null, missing or non-Boolean element
			// gives false.
			if (retval != null && retval.length > 1) {
				Object ret = retval[1];
				if (ret == null) {
					return false;
				} else if (ret instanceof Boolean) {
					return ((Boolean) ret).booleanValue();
				}
			}
			return false;
		}
	}

	/**
	 * Called at the end of construction; subclasses may override it.
	 */
	protected void onCreate() {
	}

	protected final void setKeyHandler(ScriptFunction handler) {
		keyHandler = handler;
	}

	/**
	 * Works like accept(Entity), but it returns the script's answer and never falls back to the
	 * chained key listener.
	 */
	public final boolean handleKey(Entity entity) {
		Object[] retval = null;
		synchronized (vm) {
			if (keyHandler != null) {
				if (keyArgs == null) {
					keyEvent = entity;
					keyArgs = new Object[] {
							vmObject,
							KeyEventBinding.create(vm, keyEvent) };
				} else {
					entity.copyTo(keyEvent);
				}
				retval = callHandler(keyHandler, keyArgs);
			} else {
				keyHandler = (ScriptFunction) vmObject
						.get("keyclick");
				if (keyHandler != null) {
					if (keyArgs == null) {
						keyEvent = entity;
						keyArgs = new Object[] {
								vmObject,
								KeyEventBinding.create(vm, keyEvent) };
					}
					retval = callHandler(keyHandler, keyArgs);
				}
			}
			if (retval != null && retval.length > 1) {
				Object ret = retval[1];
				if (ret == null) {
					return false;
				} else if (ret instanceof Boolean) {
					return ((Boolean) ret).booleanValue();
				}
			}
			return false;
		}
	}

	protected final void setCommandHandler(ScriptFunction handler) {
		commandHandler = handler;
		// This window is also reinstalled as the canvas's command listener.
		canvas.setCommandListener(this);
	}

	protected final void setPointHandler(ScriptFunction handler) {
		pointHandler = handler;
		canvas.setPointerListener(this);
	}

	public final void setVmObject(ScriptValue table) {
		this.vmObject = table;
	}

	public final void setX(int x) {
		canvas.setPosition(x, canvas.getY());
	}

	public final void setPosition(int x, int y) {
		canvas.setPosition(x, y);
	}

	public final void addCommand(ScriptValue table) {

		Command command = null;
		// The length picks the form: 2 is {label or image, priority}, 3 is {default, active,
		// priority}, and 4 adds a frequency. Table entries are replaced by their
		// "__native_instance", and the priority is narrowed with byteValue, so 300.0 becomes 44.
		int size = table.length();

		if (size == 2) {
			Object defaultValue = table.get(LuaState.toNumber(1L));
			Double priority = (Double) table
					.get(LuaState.toNumber(2L));
			if (defaultValue instanceof ScriptValue) {
				defaultValue = ((ScriptValue) defaultValue)
						.get("__native_instance");
			}
			if (defaultValue instanceof String) {
				command = new Command((String) defaultValue,
						priority.byteValue());
			} else if (defaultValue instanceof javax.microedition.graphics.Image) {
				command = new AnimatedCommand((javax.microedition.graphics.Image) defaultValue,
						priority.byteValue());
			}
		} else if (size == 3) {
			Object defaultValue = table.get(LuaState.toNumber(1L));
			Object activeValue = table.get(LuaState.toNumber(2L));
			Double priority = (Double) table
					.get(LuaState.toNumber(3L));
			if (defaultValue instanceof ScriptValue) {
				defaultValue = ((ScriptValue) defaultValue)
						.get("__native_instance");
			}
			if (activeValue instanceof ScriptValue) {
				activeValue = ((ScriptValue) activeValue)
						.get("__native_instance");
			}
			// Two images make an AnimatedCommand; two strings make a plain Command that uses only
			// the default string; mixed types make nothing.
			if (defaultValue instanceof javax.microedition.graphics.Image
					&& activeValue instanceof javax.microedition.graphics.Image) {
				command = new AnimatedCommand(
						(javax.microedition.graphics.Image) defaultValue, (javax.microedition.graphics.Image) activeValue,
						priority.byteValue());
			} else if (defaultValue instanceof String
					&& activeValue instanceof String) {
				command = new Command((String) defaultValue,
						priority.byteValue());
			}
		} else if (size == 4) {
			Object defaultValue = table.get(LuaState.toNumber(1L));
			Object activeValue = table.get(LuaState.toNumber(2L));
			Double priority = (Double) table
					.get(LuaState.toNumber(3L));
			Double frequency = (Double) table
					.get(LuaState.toNumber(4L));
			if (defaultValue instanceof ScriptValue) {
				defaultValue = ((ScriptValue) defaultValue)
						.get("__native_instance");
			}
			if (activeValue instanceof ScriptValue) {
				activeValue = ((ScriptValue) activeValue)
						.get("__native_instance");
			}
			if (defaultValue instanceof javax.microedition.graphics.Image
					&& activeValue instanceof javax.microedition.graphics.Image) {
				command = new AnimatedCommand(
						(javax.microedition.graphics.Image) defaultValue, (javax.microedition.graphics.Image) activeValue,
						priority.byteValue(), frequency.longValue());
			} else if (defaultValue instanceof String
					&& activeValue instanceof String) {
				command = new Command((String) defaultValue,
						priority.byteValue());
			}
		}
		// When no form matched, for example a table of length 1 or 5, nothing is added to the
		// canvas or the map.
		if (command != null) {
			canvas.addCommand(command);
			commandMap.put(command, table);
		}
	}

	public final void setY(int y) {
		canvas.setPosition(canvas.getX(), y);
	}

	public final void removeCommand(ScriptValue table) {
		// contains searches values; each Command mapped to this exact table, compared by identity,
		// is removed from the canvas.
		if (commandMap.contains(table)) {
			Enumeration keys = commandMap.keys();
			while (keys.hasMoreElements()) {
				Object item = keys.nextElement();
				if (commandMap.get(item) == table) {
					if (item instanceof Command) {
						canvas.removeCommand((Command) item);
					}
				}
			}

		}
	}

	public final void setWidth(int width) {
		canvas.setSize(width, canvas.getHeight());
	}

	public final void setHeight(int height) {
		canvas.setSize(canvas.getWidth(), height);
	}

	public final void clearCommands() {
		if (!commandMap.isEmpty()) {
			Enumeration keys = commandMap.keys();
			while (keys.hasMoreElements()) {
				Object item = keys.nextElement();
				if (item instanceof Command) {
					canvas.removeCommand((Command) item);
				}
			}
			// After clearing, commands previously added through addCommand are no longer
			// recognized by visit and go to the chained listener.
			commandMap.clear();
		}

	}

	public final void repaint() {
		// This goes through the global game loop rather than this canvas.
		PlatformApp.getGameLoop().repaintAll();
	}

	public final int getX() {
		return canvas.getX();
	}

	public final int getY() {
		return canvas.getY();
	}

	public final int getWidth() {
		return canvas.getWidth();
	}

	public final int getHeight() {
		return canvas.getHeight();
	}

	public final boolean isVisible() {
		return canvas.isVisible();
	}

	public final void refresh() {
		canvas.refresh();
	}
}
