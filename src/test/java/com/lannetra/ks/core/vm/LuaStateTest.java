/*
 * Checks how LuaState reports script errors. A syntax error on load and an error raised inside a
 * call both throw LuaException. The array form of call returns a status flag with the results
 * instead of throwing.
 */
package com.lannetra.ks.core.vm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lannetra.ks.game.ScriptTestSupport;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.game.AppTestRunner.class)
public class LuaStateTest {
	@Before
	public void platform() {
		// The libraries log through the platform's properties.
		ScriptTestSupport.initPlatform();
	}

	private static ByteArrayInputStream source(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void scriptErrors() {
		LuaState state = new LuaState();
		try {
			state.load(source("function ("), "main.ks");
			fail();
		} catch (LuaException expected) {
		}
		// The loaded chunk returns a function, so calling the chunk gives that function as f.
		Object f = state.call(state.load(source("return function(x) error('no ' .. x) end"), "main.ks"),
				null, null, null);
		try {
			state.call(f, "way", null, null);
			fail();
		} catch (LuaException expected) {
		}
		// The array form catches the error and returns false plus one more value, so the length is
		// 2.
		Object[] r = state.call(f, new Object[] { "way" });
		assertEquals(Boolean.FALSE, r[0]);
		assertEquals(2, r.length);
		Object g = state.call(state.load(source("return function(t) return t, 3 end"), "main.ks"),
				null, null, null);
		ScriptValue t = new ScriptValue();
		// On success the first element is true, followed by every return value, and tables come
		// back as the same object.
		assertArrayEquals(new Object[] { Boolean.TRUE, t, Double.valueOf(3) }, state.call(g, new Object[] { t }));
		assertSame(t, state.call(g, new Object[] { t })[1]);
		// Calling null returns null instead of throwing.
		assertEquals(null, state.call(null, null, null, null));
	}
}
