package com.lannetra.ks.core.vm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lannetra.ks.core.resource.ResourceLoader;
import com.lannetra.ks.game.ScriptTestSupport;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.game.AppTestRunner.class)
public class LuaStateTest {
	private final Vector commands = new Vector();
	private final Vector created = new Vector();

	@Before
	public void platform() {
		// The libraries log through the platform's properties.
		ScriptTestSupport.initPlatform();
	}

	/** A loader that hands out a "lib" table with twice(x), fail() and later(fn). */
	private LuaState newState() {
		final LuaState state = new LuaState();
		state.setResourceLoader(new ResourceLoader() {
			public ScriptValue createObject(LuaState s, String name) {
				created.addElement(name);
				if (!"lib".equals(name)) {
					return null;
				}
				ScriptValue lib = new ScriptValue();
				lib.put("twice", new JavaFunction() {
					public int invoke(CallContext context, int argCount) {
						return context.push(LuaState.toNumber(2 * LuaState.fromDouble(context.get(0))));
					}
				});
				lib.put("fail", new JavaFunction() {
					public int invoke(CallContext context, int argCount) {
						throw new LuaException("bad argument");
					}
				});
				lib.put("later", new JavaFunction() {
					public int invoke(CallContext context, int argCount) {
						Hashtable data = new Hashtable();
						data.put("asynFunc", context.get(0));
						context.state.asyncCall(data);
						return 0;
					}
				});
				return lib;
			}

			public void handleCommand(String command, Hashtable data) {
				commands.addElement(command);
				commands.addElement(data);
			}
		});
		return state;
	}

	private static ByteArrayInputStream source(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void onCreateCallsLibraryFunction() {
		LuaState state = newState();
		state.call(state.load(source("function onCreate(b) return lib.twice(b.n) + 1 end"), "main.ks"),
				null, null, null);
		ScriptValue bundle = new ScriptValue();
		bundle.put("n", LuaState.toNumber(20));
		assertEquals(Double.valueOf(41), state.call(state.getGlobals().get("onCreate"), bundle, null, null));
	}

	@Test
	public void pcallCatchesLibraryError() {
		LuaState state = newState();
		state.call(state.load(source("ok, msg = pcall(lib.fail)"), "main.ks"), null, null, null);
		assertEquals(Boolean.FALSE, state.getGlobals().get("ok"));
		assertEquals("bad argument", state.getGlobals().get("msg"));
	}

	@Test
	public void libraryCreatedOnFirstUseAndKept() {
		LuaState state = newState();
		state.call(state.load(source("a = lib b = lib"), "main.ks"), null, null, null);
		assertEquals(1, created.size());
		assertSame(state.getGlobals().get("a"), state.getGlobals().get("lib"));
		assertSame(state.getGlobals().get("a"), state.getGlobals().get("b"));
	}

	@Test
	public void asynCallReachesHandleCommand() {
		LuaState state = newState();
		state.call(state.load(source("function f() end lib.later(f)"), "main.ks"), null, null, null);
		assertEquals("asynCall", commands.elementAt(0));
		assertEquals(state.getGlobals().get("f"), ((Hashtable) commands.elementAt(1)).get("asynFunc"));
	}

	@Test
	public void hostLibrariesStayOut() {
		LuaState state = newState();
		state.call(state.load(source("libs = tostring(luajava) .. tostring(io) .. tostring(os) "
				+ "ok = pcall(require, 'org.luaj.vm2.lib.jse.LuajavaLib')"), "main.ks"), null, null, null);
		assertEquals("nilnilnil", state.getGlobals().get("libs"));
		assertEquals(Boolean.FALSE, state.getGlobals().get("ok"));
	}

	@Test
	public void scriptErrors() {
		LuaState state = newState();
		try {
			state.load(source("function ("), "main.ks");
			fail();
		} catch (LuaException expected) {
		}
		Object f = state.call(state.load(source("return function(x) error('no ' .. x) end"), "main.ks"),
				null, null, null);
		try {
			state.call(f, "way", null, null);
			fail();
		} catch (LuaException expected) {
		}
		Object[] r = state.call(f, new Object[] { "way" });
		assertEquals(Boolean.FALSE, r[0]);
		assertEquals(2, r.length);
		Object g = state.call(state.load(source("return function(t) return t, 3 end"), "main.ks"),
				null, null, null);
		ScriptValue t = new ScriptValue();
		assertArrayEquals(new Object[] { Boolean.TRUE, t, Double.valueOf(3) }, state.call(g, new Object[] { t }));
		assertSame(t, state.call(g, new Object[] { t })[1]);
		assertEquals(null, state.call(null, null, null, null));
	}
}
