/*
 * Runs scripts on LuaJ. The constructor builds one Globals with the base, package, bit32, table,
 * string, coroutine and math libraries plus the compiler, and gives it a metatable whose __index
 * asks the resource loader for unknown names. load compiles chunks against those globals. Both
 * call methods set the thread-local current state, convert arguments with toLua, invoke, and
 * convert results back with toJava. Adapter is the reverse path: it builds a CallContext bound to
 * the current state and runs a JavaFunction. The remaining methods forward commands to the
 * resource loader, which must be set before they are used.
 */
package com.lannetra.ks.core.vm;

import com.lannetra.gui.popup.PopupManager;
import com.lannetra.ks.core.lib.GraphicsLib;
import com.lannetra.ks.core.resource.ErrorListener;
import com.lannetra.ks.core.resource.EventHandler;
import com.lannetra.ks.core.resource.LoadListener;
import com.lannetra.ks.core.resource.ResourceLoader;
import com.lannetra.ks.core.resource.ResourceManager;
import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.launcher.Task;
import com.lannetra.viewer.Scene;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.ResourceFinder;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.WeakHashMap;

/**
 * A script runtime: one Lua global table on LuaJ, the libraries the host hands out, and the link
 * to the task that runs it. LuaJ's luajava, io and os libraries are left out, because scripts come
 * from the network. Callers serialise calls with synchronized(state).
 */
public final class LuaState {
	/** The state whose call is running on this thread; coroutine threads inherit it. */
	private static final InheritableThreadLocal current = new InheritableThreadLocal();
	/** Wrappers by table and adapters by function, so values keep their identity. */
	private static final WeakHashMap wrappers = new WeakHashMap();

	private Globals globals;
	private ScriptValue globalsValue;
	private ResourceManager resourceManager;
	private ResourceLoader resourceLoader;
	private PopupManager model;
	public Scene scene;
	/** Script tables by native object. */
	public final Hashtable objectCache = new Hashtable();
	/** The Graphics being painted, read by graphicsValue's functions on every call. */
	public final ValueHolder graphicsContext = new ValueHolder(null);
	/** The graphics table passed to paint callbacks. */
	public final ScriptValue graphicsValue;

	public LuaState() {
		globals = new Globals();
		globals.load(new JseBaseLib());
		globals.load(new PackageLib());
		globals.load(new Bit32Lib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		// LoadState and LuaC must be installed for globals.load to compile source text.
		LoadState.install(globals);
		LuaC.install(globals);
		// LuaJ asks the finder when a script loads a file by name; the request goes to
		// openResource, which gives null when no resource manager is set.
		globals.finder = new ResourceFinder() {
			public InputStream findResource(String name) {
				return openResource(name);
			}
		};
		// A global the script reads and has not defined is asked of the resource loader (the
		// libraries gui, sys, Image ...) and stored as a global.
		LuaTable meta = new LuaTable();
		meta.rawset(LuaValue.INDEX, new TwoArgFunction() {
			public LuaValue call(LuaValue table, LuaValue key) {
				ResourceLoader loader = resourceLoader;
				// Non-string keys and a missing loader give nil and cache nothing, so a later read
				// of the same name tries again.
				if (loader == null || !key.isstring()) {
					return NIL;
				}
				ScriptValue object = loader.createObject(LuaState.this, key.tojstring());
				if (object == null) {
					return NIL;
				}
				// rawset stores the object as a real global, so __index runs only on the first
				// read of each name.
				table.rawset(key, object.table);
				return object.table;
			}
		});
		globals.setmetatable(meta);
		// Wrapped through wrapTable, so getGlobals returns the same ScriptValue that toJava gives
		// for the global table.
		globalsValue = wrapTable(globals);
		// GraphicsLib receives the holder, not a Graphics, so painting code swaps the Graphics
		// with setGraphics and the table is never rebuilt.
		graphicsValue = GraphicsLib.create(this, graphicsContext);
	}

	/** Drops the globals, the cache and the links to the host; safe inside a running call. */
	public void close() {
		// Globals and scene are kept. After this the command methods below have no loader, so they
		// must not be called, and unknown globals resolve to nil.
		objectCache.clear();
		resourceLoader = null;
		resourceManager = null;
		model = null;
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public void setModel(PopupManager model) {
		this.model = model;
	}

	public PopupManager getModel() {
		return model;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public void setErrorListener(ErrorListener listener) {
	}

	public void setLoadListener(LoadListener listener) {
	}

	/** The global table. */
	public ScriptValue getGlobals() {
		return globalsValue;
	}

	/**
	 * Compiles a chunk whose globals are this state's. Throws LuaException on a missing stream or
	 * a bad chunk.
	 */
	public ScriptFunction load(InputStream in, String name) {
		// A null stream, as openResource gives for a missing resource, is reported as "cannot
		// open" plus the name.
		if (in == null) {
			throw new LuaException("cannot open " + name);
		}
		try {
			// The "@" prefix marks the chunk name as a file name in Lua error messages. "bt"
			// accepts both binary and text chunks, and globals is the chunk's environment.
			return new ScriptFunction(globals.load(in, "@" + name, "bt", globals));
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		}
	}

	/**
	 * Calls a function with up to three arguments and returns its first result. A script error
	 * throws LuaException; a null function does nothing.
	 */
	public Object call(Object function, Object arg1, Object arg2, Object arg3) {
		if (function == null) {
			return null;
		}
		// The argument count follows the last non-null argument. (x, null, null) passes 1
		// argument, and (null, y, null) passes 2 with nil first, so a trailing nil can never be
		// passed.
		int n = arg3 != null ? 3 : arg2 != null ? 2 : arg1 != null ? 1 : 0;
		Object[] args = new Object[] { arg1, arg2, arg3 };
		// The previous state is saved and restored in finally, so a nested call into another state
		// hands the outer state back even when it throws.
		Object saved = current.get();
		current.set(this);
		try {
			// Only the first result is kept; no result gives null.
			return toJava(toLua(function).invoke(toLua(args, n)).arg1());
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		} finally {
			current.set(saved);
		}
	}

	/**
	 * A protected call: {TRUE, results...}, or {FALSE, message} on a script error. Null arguments
	 * mean none; a null function does nothing and gives null.
	 */
	public Object[] call(Object function, Object[] args) {
		if (function == null) {
			return null;
		}
		Object saved = current.get();
		current.set(this);
		try {
			// args.length is used, so trailing nulls arrive as explicit nils, unlike in the
			// four-argument call.
			Varargs r = toLua(function).invoke(args == null ? LuaValue.NONE : toLua(args, args.length));
			Object[] out = new Object[r.narg() + 1];
			out[0] = Boolean.TRUE;
			for (int i = 1; i < out.length; i++) {
				out[i] = toJava(r.arg(i));
			}
			return out;
		} catch (RuntimeException e) {
			return new Object[] { Boolean.FALSE, e.getMessage() != null ? e.getMessage() : e.toString() };
		} finally {
			current.set(saved);
		}
	}

	/**
	 * Forwarded under the command name "asynCall" as written.
	 */
	public void asyncCall(Hashtable data) {
		resourceLoader.handleCommand("asynCall", data);
	}

	/** An HTTP request for the worker: state, uri, closure, headers, get, body. */
	public void postRequest(Hashtable data) {
		resourceLoader.handleCommand("httptask", data);
	}

	public void addEventListener(String url, EventHandler handler) {
		Hashtable data = new Hashtable();
		data.put("eventURL", url);
		data.put("eventHandler", handler);
		// The loader reads these two keys by name.
		resourceLoader.handleCommand("addEventListener", data);
	}

	public void removeEventListener(String url) {
		Hashtable data = new Hashtable();
		data.put("eventURL", url);
		resourceLoader.handleCommand("removeEventListener", data);
	}

	public void setParentTask(String intent, Hashtable param) {
		Hashtable data = new Hashtable();
		data.put("parentIntent", intent);
		data.put("parentParam", param);
		resourceLoader.handleCommand("setParentTask", data);
	}

	/** Fills parentIntent and parentParam into out. */
	public void getParentTask(Hashtable out) {
		resourceLoader.handleCommand("getParentTask", out);
	}

	public void exit() {
		resourceLoader.handleCommand("exit", null);
	}

	/** A parameter of the task running the script. */
	public Object getParam(String name) {
		// The resource loader must also be a Task, or this cast throws ClassCastException.
		return ((Task) resourceLoader).getAttribute(name);
	}

	public InputStream openResource(String name) {
		return resourceManager == null ? null : resourceManager.openStream(name);
	}

	/** Boxes a number as scripts see it. */
	public static Double toNumber(double value) {
		// Script numbers are always Double on the Java side; toJava boxes the same way.
		return Double.valueOf(value);
	}

	/** Unboxes a number. */
	public static double fromDouble(Object value) {
		// Accepts any Number; null or a non-number throws.
		return ((Number) value).doubleValue();
	}

	public static Boolean toBoolean(boolean value) {
		return value ? Boolean.TRUE : Boolean.FALSE;
	}

	static ScriptValue wrapTable(LuaTable table) {
		// The map is static and shared by all states and threads, so every access holds its lock.
		// Values are WeakReferences because a wrapper holds its table strongly and would otherwise
		// keep its own weak key alive.
		synchronized (wrappers) {
			WeakReference ref = (WeakReference) wrappers.get(table);
			ScriptValue value = ref == null ? null : (ScriptValue) ref.get();
			// A wrapper that was collected is simply replaced. The new one is still equal to the
			// old one, since equality compares the table.
			if (value == null) {
				value = new ScriptValue(table);
				wrappers.put(table, new WeakReference(value));
			}
			return value;
		}
	}

	static LuaValue toLua(Object o) {
		if (o == null) {
			return LuaValue.NIL;
		}
		if (o instanceof Number) {
			return LuaValue.valueOf(((Number) o).doubleValue());
		}
		if (o instanceof String) {
			return LuaValue.valueOf((String) o);
		}
		if (o instanceof Boolean) {
			return LuaValue.valueOf(((Boolean) o).booleanValue());
		}
		if (o instanceof ScriptValue) {
			ScriptValue value = (ScriptValue) o;
			synchronized (wrappers) {
				// A table made in Java is registered on its first crossing.
				if (!wrappers.containsKey(value.table)) {
					wrappers.put(value.table, new WeakReference(value));
				}
			}
			return value.table;
		}
		if (o instanceof ScriptFunction) {
			return ((ScriptFunction) o).function;
		}
		// Caching the adapter gives a JavaFunction the same Lua function on every crossing, so
		// scripts can compare it or use it as a table key. The adapter stays cached while a script
		// still references it.
		if (o instanceof JavaFunction) {
			synchronized (wrappers) {
				WeakReference ref = (WeakReference) wrappers.get(o);
				LuaValue adapter = ref == null ? null : (LuaValue) ref.get();
				if (adapter == null) {
					adapter = new Adapter((JavaFunction) o);
					wrappers.put(o, new WeakReference(adapter));
				}
				return adapter;
			}
		}
		// Any other object becomes userdata, and toJava unwraps it back to the same object.
		return LuaValue.userdataOf(o);
	}

	static Object toJava(LuaValue v) {
		switch (v.type()) {
		case LuaValue.TNIL:
		case LuaValue.TNONE:
			return null;
		case LuaValue.TNUMBER:
			// Integer and float Lua numbers both come back as Double.
			return Double.valueOf(v.todouble());
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TBOOLEAN:
			return v.toboolean() ? Boolean.TRUE : Boolean.FALSE;
		case LuaValue.TTABLE:
			return wrapTable((LuaTable) v);
		case LuaValue.TFUNCTION:
			// An adapter unwraps to the original JavaFunction, so a round trip returns the same
			// object. Script functions get a new handle each time, and those handles are equal.
			if (v instanceof Adapter) {
				return ((Adapter) v).function;
			}
			return new ScriptFunction(v);
		case LuaValue.TUSERDATA:
			return ((LuaUserdata) v).touserdata();
		default:
			// Any remaining type, such as a coroutine, is returned as the raw LuaValue.
			return v;
		}
	}

	private static Varargs toLua(Object[] args, int count) {
		// Only the first count entries are converted, so count may be less than args.length.
		LuaValue[] values = new LuaValue[count];
		for (int i = 0; i < count; i++) {
			values[i] = toLua(args[i]);
		}
		return LuaValue.varargsOf(values);
	}

	/** A JavaFunction as LuaJ sees it; a Java exception becomes a Lua error that pcall catches. */
	private static final class Adapter extends VarArgFunction {
		final JavaFunction function;

		Adapter(JavaFunction function) {
			this.function = function;
		}

		public Varargs invoke(Varargs args) {
			// narg counts trailing nils that the script passed explicitly.
			int n = args.narg();
			Object[] values = new Object[n];
			for (int i = 0; i < n; i++) {
				values[i] = toJava(args.arg(i + 1));
			}
			// current comes from the enclosing call on this thread or is inherited by a thread
			// that call started. It is null when no call is running.
			CallContext context = new CallContext((LuaState) current.get(), values);
			Object[] results;
			try {
				results = context.results(function.invoke(context, n));
			} catch (LuaError e) {
				// LuaError is rethrown untouched so nested script errors keep their message. It
				// must be caught first because it is itself a RuntimeException. Any other runtime
				// exception, LuaException included, becomes a LuaError that pcall can catch.
				throw e;
			} catch (RuntimeException e) {
				throw new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
			}
			return toLua(results, results.length);
		}
	}
}
