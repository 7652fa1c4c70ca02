/*
 * Moves values between the script side and Java. toNative and toImage unwrap tables, library
 * functions and holders. The small field readers pull ints and strings out of tables. fromMap and
 * toMap turn a PropertyMap into a table and back, using the __native_instance key to carry byte
 * arrays both ways. release empties a tree of tables and removes every entry of a shared Hashtable
 * that points at a table it cleared.
 */
package com.lannetra.ks.core.util;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.launcher.PropertyMap;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.graphics.Image;

/**
 * Conversions between script values and native objects.
 */
public final class ValueConverter {
	/** The native object behind a value: a table's __native_instance, a library function's instance, a holder's value. */
	public static Object toNative(Object value) {
		// ScriptValue.get is a raw read, so a missing key gives null and metatables are not
		// consulted.
		if (value instanceof ScriptValue) {
			return ((ScriptValue) value).get("__native_instance");
		}
		if (value instanceof LibBase) {
			return ((LibBase) value).getNativeInstance();
		}
		if (value instanceof ValueHolder) {
			return ((ValueHolder) value).getValue();
		}
		return value;
	}

	/** The Image behind a value, or null. */
	public static Image toImage(Object value) {
		if (value instanceof Image) {
			return (Image) value;
		}
		// Unwraps one level and tries again, so a table whose __native_instance is itself a table
		// is followed down; a ValueHolder is not unwrapped here and gives null.
		if (value instanceof ScriptValue || value instanceof LibBase) {
			return toImage(toNative(value));
		}
		return null;
	}

	/** The number at a 1-based index, as an int. */
	public static int intAt(ScriptValue table, int index) {
		// The key is boxed as a Double because script tables key sequences by number. The entry
		// must be a number: the cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int) LuaState.fromDouble(table.get(LuaState.toNumber(index)));
	}

	/** A number field as an int; nil gives 0. */
	public static int intField(ScriptValue table, String name) {
		Object value = table.get(name);
		// Any non-nil value must be a Number; 3.7 gives 3.
		return value == null ? 0 : (int) LuaState.fromDouble(value);
	}

	/** A string field, or null when absent or not a string. */
	public static String stringField(ScriptValue table, String name) {
		Object value = table.get(name);
		return value instanceof String ? (String) value : null;
	}

	/** A table with the map's values: numbers as Double, nested maps and arrays as tables, bytes under __native_instance. */
	public static ScriptValue fromMap(PropertyMap map) {
		ScriptValue table = new ScriptValue();
		Enumeration keys = map.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = map.get(key);
			// The byte[] check must come before the general array branch, or byte arrays would
			// become tables of numbers. Values of any other type, and null, are left out of the
			// table.
			if (value instanceof String || value instanceof Boolean) {
				table.put(key, value);
			} else if (value instanceof Number) {
				table.put(key, LuaState.toNumber(((Number) value).doubleValue()));
			} else if (value instanceof PropertyMap) {
				table.put(key, fromMap((PropertyMap) value));
			} else if (value instanceof byte[]) {
				ScriptValue bytes = new ScriptValue();
				bytes.put("__native_instance", value);
				table.put(key, bytes);
			} else if (value != null && value.getClass().isArray()) {
				ScriptValue array = new ScriptValue();
				int n = java.lang.reflect.Array.getLength(value);
				for (int i = 0; i < n; i++) {
					Object item = java.lang.reflect.Array.get(value, i);
					array.put(LuaState.toNumber(i + 1), item instanceof Number
							? LuaState.toNumber(((Number) item).doubleValue())
							: item instanceof Character ? String.valueOf(item) : item);
				}
				table.put(key, array);
			}
		}
		return table;
	}

	/** A map with the table's strings, numbers, booleans, nested tables and byte tables. */
	public static PropertyMap toMap(ScriptValue table) {
		PropertyMap map = new PropertyMap();
		Object key = null;
		// Walks the table with next, starting from null, so entries come in the table's own order.
		while ((key = table.next(key)) != null) {
			Object value = table.get(key);
			String name;
			// Whole-number keys drop the ".0" that String.valueOf would add: 3.0 becomes "3",
			// while 2.5 stays "2.5".
			if (key instanceof Double && ((Double) key).doubleValue() == (long) ((Double) key).doubleValue()) {
				name = String.valueOf((long) ((Double) key).doubleValue());
			} else {
				name = String.valueOf(key);
			}
			if (value instanceof String) {
				map.putString(name, (String) value);
			} else if (value instanceof Double) {
				map.putDouble(name, ((Double) value).doubleValue());
			} else if (value instanceof Boolean) {
				map.putBoolean(name, ((Boolean) value).booleanValue());
			} else if (value instanceof ScriptValue) {
				Object bytes = ((ScriptValue) value).get("__native_instance");
				if (bytes instanceof byte[]) {
					map.putBytes(name, (byte[]) bytes);
				} else {
					map.putMap(name, toMap((ScriptValue) value));
				}
			}
		}
		return map;
	}

	/**
	 * Clears a table and the tables in it, and drops from heap the entries whose value is a
	 * cleared table. Returns the number of tables cleared.
	 */
	public static int release(ScriptValue parent, Hashtable heap, Object value, int depth) {
		// A child equal to its parent ends the recursion, which stops a table that holds itself.
		// Deeper cycles are cut off by the depth limit of 32. A table reached again through a
		// cycle is already empty, but it still adds one to the count.
		if (!(value instanceof ScriptValue) || value.equals(parent) || depth > 32) {
			return 0;
		}
		ScriptValue table = (ScriptValue) value;
		int count = 1;
		Object key;
		// Restarts from the first key on every pass, because the previous key has just been
		// removed. The loop ends when the table is empty.
		while ((key = table.next(null)) != null) {
			Object child = table.get(key);
			// The entry is cleared before recursing, so a cycle that leads back to this table
			// finds it already empty.
			table.put(key, null);
			count += release(table, heap, child, depth + 1);
		}
		// The whole heap is scanned once for each cleared table, so the cost grows with heap size
		// times the number of tables. Matching uses ScriptValue.equals, which means the same
		// underlying table.
		if (heap != null) {
			Enumeration keys = heap.keys();
			while (keys.hasMoreElements()) {
				Object k = keys.nextElement();
				if (table.equals(heap.get(k))) {
					heap.remove(k);
				}
			}
		}
		return count;
	}
}
