package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.debug.Assert;
import com.lannetra.ks.core.vm.JavaFunction;
import com.lannetra.ks.core.vm.LuaCallFrame;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.LuaTable;
import com.lannetra.ks.core.vm.LuaTableImpl;
import com.lannetra.log.Logger;
import com.lannetra.log.OrderedHashtable;
import com.lannetra.net.event.NamedVector;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance is one Lua-callable function. A library table maps every method name to its own
 * instance; all of them share the state and native object and differ only in functionIndex.
 */
public abstract class LibBase implements JavaFunction {
	/**
	 * The class needs a public no-argument constructor; if instantiation fails, null is returned.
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

	protected static LuaTable pushFloats(float[] paramArrayOfFloat) {
		LuaTable localTable = new LuaTableImpl();
		for (int i = 0; i < paramArrayOfFloat.length; i++) {
			// Lua arrays start at 1, so element 0 is stored under key 1.
			localTable.rawset(LuaState.toNumber((long) (i + 1)), LuaState.toDouble(paramArrayOfFloat[i]));
		}
		return localTable;
	}

	protected static String[] toStrings(LuaTable paramTable) {
		// The length comes from len(), and keys 1 to len are read. A value that is not a String
		// throws ClassCastException.
		String[] arrayOfString = new String[paramTable.len()];
		for (int i = 0; i < arrayOfString.length; i++) {
			arrayOfString[i] = (String) paramTable.rawget(LuaState.toNumber((long) (i + 1)));
		}
		return arrayOfString;
	}

	protected static LuaTable[] toTables(LuaTable paramTable) {
		LuaTableImpl[] arrayOfTable = new LuaTableImpl[paramTable.len()];
		for (int i = 0; i < arrayOfTable.length; i++) {
			((Object[]) arrayOfTable)[i] = (LuaTable) paramTable.rawget(LuaState.toNumber((long) (i + 1)));
		}
		return arrayOfTable;
	}

	protected static final LuaTable newTable(LuaState paramLuaState, Object paramObject,
			String[] paramArrayOfString, Class paramClass) {
		LuaTable localTable = new LuaTableImpl();
		for (int i = 0; i < paramArrayOfString.length; i++) {
			LibBase localLibBase = newLibInstance(paramClass, paramLuaState, paramObject, i);
			localTable.rawset(paramArrayOfString[i], localLibBase);
			// Only tables made here record their parent; for the named variants getParent returns
			// null.
			localLibBase.parentTable = localTable;
		}
		// This key lets callers unwrap the table back to its native object, as createImage does.
		localTable.rawset("__native_instance", paramObject);
		return localTable;
	}

	protected static final LuaTable newNamedTable(LuaState paramLuaState, String paramString, Object paramObject,
			String[] paramArrayOfString, Class paramClass) {
		LuaTable localTable = new LuaTableImpl();
		// The table is published as a global before it is filled, replacing any global of the same
		// name.
		paramLuaState.environment.globals.rawset(paramString, localTable);
		for (int i = 0; i < paramArrayOfString.length; i++) {
			LibBase localLibBase = newLibInstance(paramClass, paramLuaState, paramObject, i);
			localTable.rawset(paramArrayOfString[i], localLibBase);
		}
		localTable.rawset("__native_instance", paramObject);
		return localTable;
	}

	protected static final LuaTable newNamedStringTable(LuaState paramLuaState, String paramString,
			String[] paramArrayOfString, Class paramClass) {
		LuaTable localTable = new LuaTableImpl();
		paramLuaState.environment.globals.rawset(paramString, localTable);
		for (int i = 0; i < paramArrayOfString.length; i++) {
			// The name string itself becomes the native instance of every function.
			LibBase localLibBase = newLibInstance(paramClass, paramLuaState, paramString, i);
			localTable.rawset(paramArrayOfString[i], localLibBase);
		}
		localTable.rawset("__native_instance", paramString);
		return localTable;
	}

	/*
	 * Hashtable entries are stored under ascending numeric indices, nested
	 * vectors under their names; repeated keys are collected into arrays.
	 */
	protected static LuaTable vectorToTable(NamedVector paramNamedVector, boolean paramBoolean) {
		LuaTable localTable = new LuaTableImpl();
		Hashtable localSlots = new OrderedHashtable();
		Enumeration localElements = paramNamedVector.elements();
		// Hashtable elements are numbered 1, 2, 3 in order, counting only Hashtables. For example,
		// [Hashtable, NamedVector "a", Hashtable] gives keys 1, "a", 2.
		int i = 1;
		while (localElements.hasMoreElements()) {
			Object localElement = localElements.nextElement();
			if (localElement instanceof Hashtable) {
				LuaTable localEntryTable = hashtableToTable((Hashtable) localElement);
				if (paramBoolean) {
					// the first entry's fields are also copied onto the result table itself
					Hashtable localFirstSlots = new OrderedHashtable();
					Object localKey = null;
					Object localValue;
					do {
						// Iteration stops when next returns null; only the first Hashtable element
						// is copied, because the flag is cleared afterwards.
						localKey = localEntryTable.next(localKey);
						if (localKey != null) {
							localValue = localEntryTable.rawget(localKey);
							if (localValue != null) {
								if ((ValueSlot) localFirstSlots.get(localKey) == null) {
									localFirstSlots.put(localKey, new ValueSlot(localValue));
								}
								localTable.rawset(localKey, localValue);
							}
						} else {
							localValue = null;
						}
					} while (localValue != null);
					Enumeration localFirstKeys = localFirstSlots.keys();
					while (localFirstKeys.hasMoreElements()) {
						Object localSlotKey = localFirstKeys.nextElement();
						localTable.rawset(localSlotKey, ((ValueSlot) localFirstSlots.get(localSlotKey)).toValue());
					}
					paramBoolean = false;
				}
				int next = i + 1;
				Double localIndex = LuaState.toNumber((long) i);
				ValueSlot localSlot = (ValueSlot) localSlots.get(localIndex);
				if (localSlot == null) {
					localSlots.put(localIndex, new ValueSlot(localEntryTable));
					localTable.rawset(localIndex, localEntryTable);
					i = next;
					continue;
				}
				localSlot.addValue(localEntryTable);
				i = next;
				continue;
			}
			if (!(localElement instanceof NamedVector)) {
				// Elements must be Hashtable or NamedVector; any other type raises LuaException.
				throw new LuaException("multiple of non-paired data stored in Vector");
			}
			NamedVector localChild = (NamedVector) localElement;
			LuaTable localChildTable;
			// A child vector with a single element is unwrapped, so its one Hashtable or vector
			// becomes the child table directly.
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
			// Child vectors with the same name are gathered; two named "item" leave "item" holding
			// the array {t1, t2}.
			ValueSlot localSlot = (ValueSlot) localSlots.get(localChild.getName());
			if (localSlot == null) {
				ValueSlot localNewSlot = new ValueSlot(localChildTable);
				localSlots.put(localChild.getName(), localNewSlot);
				localTable.rawset(localChild.getName(), localChildTable);
				continue;
			}
			localSlot.addValue(localChildTable);
		}
		// The final pass overwrites each key with its slot's value: a single value stays as it is,
		// several become an array.
		Enumeration localKeys = localSlots.keys();
		while (localKeys.hasMoreElements()) {
			Object localKey = localKeys.nextElement();
			localTable.rawset(localKey, ((ValueSlot) localSlots.get(localKey)).toValue());
		}
		return localTable;
	}

	public static LuaTable hashtableToTable(Hashtable paramHashtable) {
		LuaTable localTable = new LuaTableImpl();
		Hashtable localSlots = new OrderedHashtable();
		Enumeration localKeys = paramHashtable.keys();
		while (localKeys.hasMoreElements()) {
			Object localKey = localKeys.nextElement();
			Object localValue = paramHashtable.get(localKey);
			// Strings are copied directly, byte arrays are wrapped under __native_instance, and
			// nested containers are converted recursively. Values of any other type are dropped.
			if (localValue instanceof String) {
				localTable.rawset(localKey, (String) localValue);
			} else if (localValue instanceof byte[]) {
				LuaTable localBytesTable = new LuaTableImpl();
				localBytesTable.rawset("__native_instance", localValue);
				localTable.rawset(localKey, localBytesTable);
			} else if (localValue instanceof Hashtable) {
				LuaTable localChild = hashtableToTable((Hashtable) localValue);
				ValueSlot localSlot = (ValueSlot) localSlots.get(localKey);
				if (localSlot == null) {
					localSlots.put(localKey, new ValueSlot(localChild));
					localTable.rawset(localKey, localChild);
				} else {
					localSlot.addValue(localChild);
				}
			} else if (localValue instanceof NamedVector) {
				LuaTable localChild = vectorToTable((NamedVector) localValue, false);
				ValueSlot localSlot = (ValueSlot) localSlots.get(localKey);
				if (localSlot == null) {
					localSlots.put(localKey, new ValueSlot(localChild));
					localTable.rawset(localKey, localChild);
				} else {
					localSlot.addValue(localChild);
				}
			}
		}
		localKeys = localSlots.keys();
		while (localKeys.hasMoreElements()) {
			Object localKey = localKeys.nextElement();
			ValueSlot localSlot = (ValueSlot) localSlots.get(localKey);
			localTable.rawset(localKey, localSlot.toValue());
		}
		return localTable;
	}

	protected static void checkEquals(int paramInt1, int paramInt2, String paramString) {
		checkArgument(paramInt1 == paramInt2, paramString);
	}

	protected final void checkArgs(boolean paramBoolean) {
		if (!paramBoolean)
			checkArgument(paramBoolean, "Number of Arguments Error." + toString());
	}

	protected static void checkNotNull(Object paramObject, String paramString) {
		Assert.check(paramObject != null, paramString);
	}

	protected static int pushBoolean(LuaCallFrame paramState, boolean paramBoolean) {
		paramState.push(LuaState.toBoolean(paramBoolean));
		return 1;
	}

	protected static int pushObject(LuaCallFrame paramState, Object paramObject) {
		if (paramObject == null) {
			paramState.push(null);
		} else {
			paramState.push(paramObject);
		}
		return 1;
	}

	protected static int pushBytes(LuaCallFrame paramState, byte[] paramArrayOfByte) {
		LuaTable localTable = new LuaTableImpl();
		for (int i = 0; i < paramArrayOfByte.length; i++) {
			// Bytes are signed, so 0xFF is pushed as -1.
			localTable.rawset(LuaState.toNumber((long) (i + 1)), LuaState.toNumber((long) paramArrayOfByte[i]));
		}
		return paramState.push(localTable);
	}

	protected static int pushInts(LuaCallFrame paramState, int[] paramArrayOfInt) {
		LuaTable localTable = new LuaTableImpl();
		for (int i = 0; i < paramArrayOfInt.length; i++) {
			localTable.rawset(LuaState.toNumber((long) (i + 1)), LuaState.toNumber((long) paramArrayOfInt[i]));
		}
		return paramState.push(localTable);
	}

	protected static int pushLong(LuaCallFrame paramState, int paramInt) {
		paramState.push(LuaState.toNumber((long) paramInt));
		return 1;
	}

	protected static int pushNil(LuaCallFrame paramState) {
		paramState.push(null);
		return 1;
	}

	protected static int pushNumber(LuaCallFrame paramState, double paramDouble) {
		return paramState.push(LuaState.toDouble(paramDouble));
	}

	protected static int pushShort(LuaCallFrame paramState, short paramShort) {
		paramState.push(LuaState.toNumber((long) paramShort));
		return 1;
	}

	protected static int pushVector(LuaCallFrame paramState, Vector paramVector) {
		LuaTable localTable = new LuaTableImpl();
		for (int i = 0; i < paramVector.size(); i++) {
			localTable.rawset(LuaState.toNumber((long) (i + 1)), paramVector.elementAt(i));
		}
		return paramState.push(localTable);
	}

	public static void checkArgument(boolean paramBoolean, String paramString) {
		if (!paramBoolean) {
			Assert.check(paramBoolean, paramString);
		}
	}

	public static boolean getBoolean(LuaCallFrame paramState, int paramInt) {
		// The argument must be a Boolean; nil throws NullPointerException and other types throw
		// ClassCastException.
		return ((Boolean) paramState.get(paramInt)).booleanValue();
	}

	public static byte[] getBytes2(LuaCallFrame paramState) {
		Object localObject = paramState.get(0);
		byte[] arrayOfByte;
		if (localObject instanceof LuaTable) {
			arrayOfByte = toBytes((LuaTable) localObject);
		} else {
			if (!(localObject instanceof String)) {
				throw new LuaException("unknow data structure received from vm:" + localObject);
			}
			try {
				// Strings are encoded as UTF-8, falling back to the platform default encoding if
				// UTF-8 is unsupported.
				arrayOfByte = ((String) localObject).getBytes("UTF-8");
			} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
				arrayOfByte = ((String) localObject).getBytes();
			}
		}
		return arrayOfByte;
	}

	public static char getChar(LuaCallFrame paramState) {
		// A nil argument becomes "null" and yields 'n'; an empty string throws
		// StringIndexOutOfBoundsException.
		return String.valueOf(paramState.get(0)).charAt(0);
	}

	public static char[] getChars(LuaCallFrame paramState) {
		Object localObject = paramState.get(0);
		char[] arrayOfChar;
		if (localObject instanceof LuaTable) {
			LuaTable localTable = (LuaTable) localObject;
			arrayOfChar = new char[localTable.len()];
			for (int i = 0; i < arrayOfChar.length; i++) {
				// Each element must be a Double and is truncated to a char, so 65.7 becomes 'A'.
				arrayOfChar[i] = (char) ((Double) localTable.rawget(LuaState.toNumber((long) (i + 1)))).intValue();
			}
		} else {
			if (!(localObject instanceof String)) {
				throw new LuaException("unknow data structure received from vm:" + localObject);
			}
			arrayOfChar = ((String) localObject).toCharArray();
		}
		return arrayOfChar;
	}

	public static double getDouble(LuaCallFrame paramState, int paramInt) {
		return LuaState.fromDouble(paramState.get(paramInt));
	}

	public static float getFloat(LuaCallFrame paramState) {
		return (float) LuaState.fromDouble(paramState.get(0));
	}

	public static int getInt(LuaCallFrame paramState, int paramInt) {
		// The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
		return (int) LuaState.fromDouble(paramState.get(paramInt));
	}

	public static int[] getInts(LuaCallFrame paramState) {
		Object localObject = paramState.get(0);
		int[] arrayOfInt;
		if (localObject instanceof LuaTable) {
			LuaTable localTable = (LuaTable) localObject;
			arrayOfInt = new int[localTable.len()];
			for (int i = 0; i < arrayOfInt.length; i++) {
				arrayOfInt[i] = ((Double) localTable.rawget(LuaState.toNumber((long) (i + 1)))).intValue();
			}
		} else {
			if (!(localObject instanceof String)) {
				throw new LuaException("unknow data structure received from vm:" + localObject);
			}
			// A string is parsed as one decimal integer, so "12" gives {12}; non-numeric text
			// throws NumberFormatException.
			arrayOfInt = new int[] { Integer.parseInt((String) localObject) };
		}
		return arrayOfInt;
	}

	public static long getLong(LuaCallFrame paramState) {
		return (long) LuaState.fromDouble(paramState.get(0));
	}

	protected static byte[] toBytes(LuaTable paramTable) {
		byte[] arrayOfByte = new byte[paramTable.len()];
		for (int i = 0; i < arrayOfByte.length; i++) {
			// Only the low 8 bits are kept: 255 becomes -1 and 256 becomes 0.
			arrayOfByte[i] = ((Double) paramTable.rawget(LuaState.toNumber((long) (i + 1)))).byteValue();
		}
		return arrayOfByte;
	}

	public static Object getObject(LuaCallFrame paramState, int paramInt) {
		return paramState.get(paramInt);
	}

	public static String getString(LuaCallFrame paramState, int paramInt) {
		return (String) paramState.get(paramInt);
	}

	public static LuaTable getTable(LuaCallFrame paramState, int paramInt) {
		Object localObject = paramState.get(paramInt);
		checkArgument((localObject instanceof LuaTable), "parameter " + paramInt + "is not a table");
		return (LuaTable) localObject;
	}

	protected final int getFunctionIndex() {
		return this.functionIndex;
	}

	public final Object getNativeInstance() {
		return this.nativeInstance;
	}

	public final LuaTable getParent() {
		return this.parentTable;
	}

	protected static final Logger LOG = Logger.getLogger("VMLib");
	protected LuaState state;
	protected LuaTable parentTable;
	private Object nativeInstance;
	private int functionIndex;
}
