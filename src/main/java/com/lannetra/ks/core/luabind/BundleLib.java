/*
 * Exposes a PropertyMap to Lua scripts as a table of get and put functions for booleans, numbers,
 * strings and nested maps. create binds a holder map to a new table along with the function names.
 * Each call lands in invoke, which picks the operation by function index, reads the key from
 * argument 0 and, for puts, the value from argument 1. Getters push one result, while puts push
 * nothing and return 0. A NullPointerException during a call is swallowed so the call returns
 * nothing, and any other exception is rethrown as a LuaException carrying its text.
 */
package com.lannetra.ks.core.luabind;

import com.lannetra.launcher.PropertyMap;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class BundleLib extends LibBase
{
  /**
   * The order here fixes the numbering in invoke's switch: index 0 is getBool and index 7 is
   * putTable, so reordering names must be mirrored in the cases.
   */
  private static final String[] functionNames;

  static {
    functionNames = new String[8];

    functionNames[0] = "getBool";
    functionNames[1] = "getNumber";
    functionNames[2] = "getString";
    functionNames[3] = "getTable";
    functionNames[4] = "putBool";
    functionNames[5] = "putNumber";
    functionNames[6] = "putString";
    functionNames[7] = "putTable";
  }
  
  private static PropertyMap toBundle(Object obj) {
    // Checks the bound object before the cast, so a native instance of another type is reported
    // with this message.
    checkArgument(obj instanceof PropertyMap, "convert to Bundle ERROR");
    return (PropertyMap)obj;
  }
  
  public static ScriptValue create(LuaState luaState,
      PropertyMap holder) {
    return newTable(luaState, holder, functionNames, (new BundleLib()).getClass());
  }

  @Override
  public final int invoke(CallContext ctx, int nargs) {
    try {
      switch (getFunctionIndex()) {
        case 0:
          return pushBoolean(ctx, toBundle(getNativeInstance()).getBoolean(getString(ctx, 0)));
        case 1:
          return pushNumber(ctx, toBundle(getNativeInstance()).getDouble(getString(ctx, 0)));
        case 2:
          return pushObject(ctx, toBundle(getNativeInstance()).getString(getString(ctx, 0)));
        case 3:
          // Nested maps pass through ValueConverter.fromMap here and through toMap in case 7, so a
          // table put with putTable comes back as a table from getTable.
          return pushObject(ctx, ValueConverter.fromMap(toBundle(getNativeInstance()).getMap(getString(ctx, 0))));
        case 4:
          toBundle(getNativeInstance())
          .putBoolean(getString(ctx, 0), getBoolean(ctx, 1));
        break;
        case 5:
          toBundle(getNativeInstance())
          .putDouble(getString(ctx, 0), getDouble(ctx, 1));
        break;
        case 6:
          toBundle(getNativeInstance())
          .putString(getString(ctx, 0), getString(ctx, 1));
        break;
        case 7:
          toBundle(getNativeInstance())
          .putMap(getString(ctx, 0), ValueConverter.toMap(getTable(ctx, 1)));
        break;
      }
    } catch (NullPointerException e) {
      // a missing bundle or value pushes nothing
    } catch (Exception _e) {
      throw new LuaException(_e.toString());
    }
    // Puts and the swallowed-NullPointerException path reach here, returning zero results to Lua.
    return 0;
  }

}
