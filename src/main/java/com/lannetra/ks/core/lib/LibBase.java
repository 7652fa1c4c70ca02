/*
 * Base for native functions that scripts call. Each instance carries the LuaState, a function
 * index and a native instance, and a library table holds one instance per method name, so a
 * subclass's invoke can dispatch on the index. The static builders create those tables and may
 * register them in the globals. The other helpers read call arguments from a CallContext and push
 * results. They also convert between arrays, vectors, hashtables and tables, using numeric keys
 * from 1 for array data.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.debug.Assert;
import com.lannetra.ks.core.vm.JavaFunction;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.log.Logger;
import com.lannetra.log.OrderedHashtable;
import com.lannetra.net.event.NamedVector;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class LibBase implements JavaFunction {
	/**
	 * Creates the subclass by reflection, so each subclass needs an accessible no-argument
	 * constructor. Returns null if instantiation fails.
	 */
	private static LibBase newLibInstance(Class paramClass, LuaState paramLuaState, Object paramObject,
			int paramInt) {
		LibBase localLibBase = null;
		try {
			localLibBase = (LibBase) paramClass.newInstance();
			localLibBase.state = paramLuaState;
			localLibBase.functionIndex = paramInt;
			localLibBase.nativeInstance = paramObject;
		} catch (InstantiationException | IllegalAccessException localException) {
		}
		return localLibBase;
	}

	/**
	 * Builds, but does not push, a table with keys 1 to n that holds the floats as numbers.
	 */
	protected static ScriptValue pushFloats(float[] paramArrayOfFloat) {
		ScriptValue localTable = new ScriptValue();
		for (int i = 0; i < paramArrayOfFloat.length; i++) {
			localTable.put(LuaState.toNumber((long) (i + 1)), LuaState.toNumber(paramArrayOfFloat[i]));
		}
		return localTable;
	}

	/**
	 * Reads keys 1 to length(). Each value is cast, so a non-string entry throws
	 * ClassCastException.
	 */
	protected static String[] toStrings(ScriptValue paramTable) {
		String[] arrayOfString = new String[paramTable.length()];
		for (int i = 0; i < arrayOfString.length; i++) {
			arrayOfString[i] = (String) paramTable.get(LuaState.toNumber((long) (i + 1)));
		}
		return arrayOfString;
	}

	protected static ScriptValue[] toTables(ScriptValue paramTable) {
		ScriptValue[] arrayOfTable = new ScriptValue[paramTable.length()];
		for (int i = 0; i < arrayOfTable.length; i++) {
			arrayOfTable[i] = (ScriptValue) paramTable.get(LuaState.toNumber((long) (i + 1)));
		}
		return arrayOfTable;
	}

	/**
	 * Sets parentTable on each function object, so getParent returns this table. The table is not
	 * put in the globals.
	 */
	protected static final ScriptValue newTable(LuaState paramLuaState, Object paramObject,
			String[] paramArrayOfString, Class paramClass) {
		ScriptValue localTable = new ScriptValue();
		for (int i = 0; i < paramArrayOfString.length; i++) {
			LibBase localLibBase = newLibInstance(paramClass, paramLuaState, paramObject, i);
			localTable.put(paramArrayOfString[i], localLibBase);
			localLibBase.parentTable = localTable;
		}
		localTable.put("__native_instance", paramObject);
		return localTable;
	}

	/**
	 * Registers the table under paramString before filling it. These function objects keep a null
	 * parentTable.
	 */
	protected static final ScriptValue newNamedTable(LuaState paramLuaState, String paramString, Object paramObject,
			String[] paramArrayOfString, Class paramClass) {
		ScriptValue localTable = new ScriptValue();
		paramLuaState.getGlobals().put(paramString, localTable);
		for (int i = 0; i < paramArrayOfString.length; i++) {
			LibBase localLibBase = newLibInstance(paramClass, paramLuaState, paramObject, i);
			localTable.put(paramArrayOfString[i], localLibBase);
		}
		localTable.put("__native_instance", paramObject);
		return localTable;
	}

	/**
	 * Works like newNamedTable, but the name string is the native instance of the table and of
	 * each function object.
	 */
	protected static final ScriptValue newNamedStringTable(LuaState paramLuaState, String paramString,
			String[] paramArrayOfString, Class paramClass) {
		ScriptValue localTable = new ScriptValue();
		paramLuaState.getGlobals().put(paramString, localTable);
		for (int i = 0; i < paramArrayOfString.length; i++) {
			LibBase localLibBase = newLibInstance(paramClass, paramLuaState, paramString, i);
			localTable.put(paramArrayOfString[i], localLibBase);
		}
		localTable.put("__native_instance", paramString);
		return localTable;
	}

	/*
	 * Hashtable entries are stored under ascending numeric indices, nested
	 * vectors under their names; repeated keys are collected into arrays.
	 */
	protected static ScriptValue vectorToTable(NamedVector paramNamedVector, boolean paramBoolean) {
		ScriptValue localTable = new ScriptValue();
		// Slots keep each key's first value and collect later ones. The final loop writes them
		// back, so a repeated key ends as an array table: two child vectors named item give
		// result.item = {first, second}.
		Hashtable localSlots = new OrderedHashtable();
		Enumeration localElements = paramNamedVector.elements();
		int i = 1;
		while (localElements.hasMoreElements()) {
			Object localElement = localElements.nextElement();
			if (localElement instanceof Hashtable) {
				ScriptValue localEntryTable = hashtableToTable((Hashtable) localElement);
				if (paramBoolean) {
					// the first entry's fields are also copied onto the result table itself
					Hashtable localFirstSlots = new OrderedHashtable();
					Object localKey = null;
					Object localValue;
					// Walks the entry table with next until the key or a value is null, writing
					// each field at once. The loop below writes the same values again.
					do {
						localKey = localEntryTable.next(localKey);
						if (localKey != null) {
							localValue = localEntryTable.get(localKey);
							if (localValue != null) {
								if (localFirstSlots.get(localKey) == null) {
									localFirstSlots.put(localKey, new ValueSlot(localValue));
								}
								localTable.put(localKey, localValue);
							}
						} else {
							localValue = null;
						}
					} while (localValue != null);
					Enumeration localFirstKeys = localFirstSlots.keys();
					while (localFirstKeys.hasMoreElements()) {
						Object localSlotKey = localFirstKeys.nextElement();
						localTable.put(localSlotKey, ((ValueSlot) localFirstSlots.get(localSlotKey)).toValue());
					}
					// Cleared so that only the first Hashtable is flattened onto the result.
					paramBoolean = false;
				}
				// i counts only Hashtable elements, so they get keys 1, 2, 3 in order even when
				// named vectors sit between them.
				int next = i + 1;
				Double localIndex = LuaState.toNumber((long) i);
				ValueSlot localSlot = (ValueSlot) localSlots.get(localIndex);
				if (localSlot == null) {
					localSlots.put(localIndex, new ValueSlot(localEntryTable));
					localTable.put(localIndex, localEntryTable);
					i = next;
					continue;
				}
				localSlot.addValue(localEntryTable);
				i = next;
				continue;
			}
			// An element that is neither a Hashtable nor a NamedVector stops the conversion with a
			// LuaException.
			if (!(localElement instanceof NamedVector)) {
				throw new LuaException("multiple of non-paired data stored in Vector");
			}
			NamedVector localChild = (NamedVector) localElement;
			ScriptValue localChildTable;
			// A one-element child is unwrapped: a lone Hashtable becomes its table directly, and a
			// lone vector is converted in its place. Larger or empty children are converted whole.
			if (localChild.size() == 1) {
				Object localOnly = localChild.firstElement();
				if (localOnly instanceof Hashtable) {
					localChildTable = hashtableToTable((Hashtable) localOnly);
				} else {
					if (!(localOnly instanceof NamedVector)) {
						throw new LuaException("single of non-paired data stored in Vector");
					}
					localChildTable = vectorToTable((NamedVector) localOnly, false);
				}
			} else {
				localChildTable = vectorToTable(localChild, false);
			}
			ValueSlot localSlot = (ValueSlot) localSlots.get(localChild.getName());
			if (localSlot == null) {
				ValueSlot localNewSlot = new ValueSlot(localChildTable);
				localSlots.put(localChild.getName(), localNewSlot);
				localTable.put(localChild.getName(), localChildTable);
				continue;
			}
			localSlot.addValue(localChildTable);
		}
		Enumeration localKeys = localSlots.keys();
		while (localKeys.hasMoreElements()) {
			Object localKey = localKeys.nextElement();
			localTable.put(localKey, ((ValueSlot) localSlots.get(localKey)).toValue());
		}
		return localTable;
	}

	/**
	 * Copies String values as they are and wraps byte arrays in a table under __native_instance,
	 * the form that ImageLib's single-argument createImage unpacks. Nested hashtables and vectors
	 * are converted recursively. Values of any other type are left out.
	 */
	public static ScriptValue hashtableToTable(Hashtable paramHashtable) {
		ScriptValue localTable = new ScriptValue();
		Hashtable localSlots = new OrderedHashtable();
		Enumeration localKeys = paramHashtable.keys();
		while (localKeys.hasMoreElements()) {
			Object localKey = localKeys.nextElement();
			Object localValue = paramHashtable.get(localKey);
			if (localValue instanceof String) {
				localTable.put(localKey, (String) localValue);
			} else if (localValue instanceof byte[]) {
				ScriptValue localBytesTable = new ScriptValue();
				localBytesTable.put("__native_instance", localValue);
				localTable.put(localKey, localBytesTable);
			} else if (localValue instanceof Hashtable) {
				ScriptValue localChild = hashtableToTable((Hashtable) localValue);
				ValueSlot localSlot = (ValueSlot) localSlots.get(localKey);
				if (localSlot == null) {
					localSlots.put(localKey, new ValueSlot(localChild));
					localTable.put(localKey, localChild);
				} else {
					localSlot.addValue(localChild);
				}
			} else if (localValue instanceof NamedVector) {
				ScriptValue localChild = vectorToTable((NamedVector) localValue, false);
				ValueSlot localSlot = (ValueSlot) localSlots.get(localKey);
				if (localSlot == null) {
					localSlots.put(localKey, new ValueSlot(localChild));
					localTable.put(localKey, localChild);
				} else {
					localSlot.addValue(localChild);
				}
			}
		}
		localKeys = localSlots.keys();
		while (localKeys.hasMoreElements()) {
			Object localKey = localKeys.nextElement();
			ValueSlot localSlot = (ValueSlot) localSlots.get(localKey);
			localTable.put(localKey, localSlot.toValue());
		}
		return localTable;
	}

	protected static void checkEquals(int paramInt1, int paramInt2, String paramString) {
		checkArgument(paramInt1 == paramInt2, paramString);
	}

	/**
	 * Adds this object's toString() to the failure message.
	 */
	protected final void checkArgs(boolean paramBoolean) {
		if (!paramBoolean)
			checkArgument(paramBoolean, "Number of Arguments Error." + toString());
	}

	protected static void checkNotNull(Object paramObject, String paramString) {
		Assert.check(paramObject != null, paramString);
	}

	protected static int pushBoolean(CallContext paramState, boolean paramBoolean) {
		paramState.push(LuaState.toBoolean(paramBoolean));
		return 1;
	}

	protected static int pushObject(CallContext paramState, Object paramObject) {
		if (paramObject == null) {
			paramState.push(null);
		} else {
			paramState.push(paramObject);
		}
		return 1;
	}

	/**
	 * Bytes are signed, so 0xFF is stored as -1.
	 */
	protected static int pushBytes(CallContext paramState, byte[] paramArrayOfByte) {
		ScriptValue localTable = new ScriptValue();
		for (int i = 0; i < paramArrayOfByte.length; i++) {
			localTable.put(LuaState.toNumber((long) (i + 1)), LuaState.toNumber((long) paramArrayOfByte[i]));
		}
		return paramState.push(localTable);
	}

	protected static int pushInts(CallContext paramState, int[] paramArrayOfInt) {
		ScriptValue localTable = new ScriptValue();
		for (int i = 0; i < paramArrayOfInt.length; i++) {
			localTable.put(LuaState.toNumber((long) (i + 1)), LuaState.toNumber((long) paramArrayOfInt[i]));
		}
		return paramState.push(localTable);
	}

	protected static int pushLong(CallContext paramState, int paramInt) {
		paramState.push(LuaState.toNumber((long) paramInt));
		return 1;
	}

	protected static int pushNil(CallContext paramState) {
		paramState.push(null);
		return 1;
	}

	protected static int pushNumber(CallContext paramState, double paramDouble) {
		return paramState.push(LuaState.toNumber(paramDouble));
	}

	protected static int pushShort(CallContext paramState, short paramShort) {
		paramState.push(LuaState.toNumber((long) paramShort));
		return 1;
	}

	/**
	 * Elements are stored unchanged at keys 1 to size.
	 */
	protected static int pushVector(CallContext paramState, Vector paramVector) {
		ScriptValue localTable = new ScriptValue();
		for (int i = 0; i < paramVector.size(); i++) {
			localTable.put(LuaState.toNumber((long) (i + 1)), paramVector.elementAt(i));
		}
		return paramState.push(localTable);
	}

	public static void checkArgument(boolean paramBoolean, String paramString) {
		if (!paramBoolean) {
			Assert.check(paramBoolean, paramString);
		}
	}

	/**
	 * The argument must already be a Boolean; any other value throws ClassCastException.
	 */
	public static boolean getBoolean(CallContext paramState, int paramInt) {
		return ((Boolean) paramState.get(paramInt)).booleanValue();
	}

	/**
	 * Reads only argument 0. A table goes through toBytes. A string is encoded as UTF-8, falling
	 * back to the platform charset if that encoding is unsupported. Anything else throws
	 * LuaException.
	 */
	public static byte[] getBytes(CallContext paramState) {
		Object localObject = paramState.get(0);
		byte[] arrayOfByte;
		if (localObject instanceof ScriptValue) {
			arrayOfByte = toBytes((ScriptValue) localObject);
		} else {
			if (!(localObject instanceof String)) {
				throw new LuaException("unknow data structure received from vm:" + localObject);
			}
			try {
				arrayOfByte = ((String) localObject).getBytes("UTF-8");
			} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
				arrayOfByte = ((String) localObject).getBytes();
			}
		}
		return arrayOfByte;
	}

	public static char getChar(CallContext paramState) {
		return String.valueOf(paramState.get(0)).charAt(0);
	}

	public static char[] getChars(CallContext paramState) {
		Object localObject = paramState.get(0);
		char[] arrayOfChar;
		if (localObject instanceof ScriptValue) {
			ScriptValue localTable = (ScriptValue) localObject;
			arrayOfChar = new char[localTable.length()];
			for (int i = 0; i < arrayOfChar.length; i++) {
				// Each number is truncated to a char, so 65.0 gives 'A'.
				arrayOfChar[i] = (char) ((Double) localTable.get(LuaState.toNumber((long) (i + 1)))).intValue();
			}
		} else {
			if (!(localObject instanceof String)) {
				throw new LuaException("unknow data structure received from vm:" + localObject);
			}
			arrayOfChar = ((String) localObject).toCharArray();
		}
		return arrayOfChar;
	}

	public static double getDouble(CallContext paramState, int paramInt) {
		return LuaState.fromDouble(paramState.get(paramInt));
	}

	public static float getFloat(CallContext paramState) {
		return (float) LuaState.fromDouble(paramState.get(0));
	}

	/**
	 * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
	 */
	public static int getInt(CallContext paramState, int paramInt) {
		return (int) LuaState.fromDouble(paramState.get(paramInt));
	}

	public static int[] getInts(CallContext paramState) {
		Object localObject = paramState.get(0);
		int[] arrayOfInt;
		if (localObject instanceof ScriptValue) {
			ScriptValue localTable = (ScriptValue) localObject;
			arrayOfInt = new int[localTable.length()];
			for (int i = 0; i < arrayOfInt.length; i++) {
				arrayOfInt[i] = ((Double) localTable.get(LuaState.toNumber((long) (i + 1)))).intValue();
			}
		} else {
			if (!(localObject instanceof String)) {
				throw new LuaException("unknow data structure received from vm:" + localObject);
			}
			// A string gives a single-element array, so "42" gives {42}. A non-numeric string
			// throws NumberFormatException.
			arrayOfInt = new int[] { Integer.parseInt((String) localObject) };
		}
		return arrayOfInt;
	}

	public static long getLong(CallContext paramState) {
		return (long) LuaState.fromDouble(paramState.get(0));
	}

	/**
	 * byteValue narrows each number, so 200 becomes -56. Keys 1 to length() must all hold Doubles.
	 */
	protected static byte[] toBytes(ScriptValue paramTable) {
		byte[] arrayOfByte = new byte[paramTable.length()];
		for (int i = 0; i < arrayOfByte.length; i++) {
			arrayOfByte[i] = ((Double) paramTable.get(LuaState.toNumber((long) (i + 1)))).byteValue();
		}
		return arrayOfByte;
	}

	public static Object getObject(CallContext paramState, int paramInt) {
		return paramState.get(paramInt);
	}

	public static String getString(CallContext paramState, int paramInt) {
		return (String) paramState.get(paramInt);
	}

	public static ScriptValue getTable(CallContext paramState, int paramInt) {
		Object localObject = paramState.get(paramInt);
		// Unlike getObject, this checks the type and names the argument index in the message.
		checkArgument((localObject instanceof ScriptValue), "parameter " + paramInt + "is not a table");
		return (ScriptValue) localObject;
	}

	protected final int getFunctionIndex() {
		return this.functionIndex;
	}

	public final Object getNativeInstance() {
		return this.nativeInstance;
	}

	public final ScriptValue getParent() {
		return this.parentTable;
	}

	protected static final Logger LOG = Logger.getLogger("VMLib");
	/**
	 * The LuaState given at creation; ImageLib uses it to wrap the images it creates.
	 */
	protected LuaState state;
	/**
	 * newTable sets this; the named builders leave it null.
	 */
	protected ScriptValue parentTable;
	/**
	 * The object the table wraps, such as an image or a name string, shared by all function
	 * objects of one table.
	 */
	private Object nativeInstance;
	/**
	 * The position of this object's name in the method-name array the table was built from.
	 */
	private int functionIndex;
}
