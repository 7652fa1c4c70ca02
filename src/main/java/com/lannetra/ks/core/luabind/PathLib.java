/*
 * Binds a PathFinder built from a byte grid to a Lua table offering findPath, getMoveDire and
 * setSearchDepth. Each call reaches invoke, which selects by function index, casts the table's
 * native instance to PathFinder and forwards the arguments. findPath requires exactly four ints
 * (from x, from y, to x, to y) and pushes the resulting int array. getMoveDire pushes a number,
 * and setSearchDepth needs at least one argument and uses only the first.
 */
package com.lannetra.ks.core.luabind;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.resource.PathFinder;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class PathLib extends LibBase {
  private static String[] functionNames;
  
  static {
    functionNames = new String[3];
    functionNames[0] = "findPath";
    functionNames[1] = "getMoveDire";
    functionNames[2] = "setSearchDepth";
  }

  public static ScriptValue create(LuaState luaState, byte[][] grid) {
    // Each table gets its own PathFinder over the given grid.
    return newTable(luaState, new PathFinder(grid), functionNames, new PathLib().getClass());
  }

  @Override
  public final int invoke(CallContext c, int nargs) {
    int retCount = 0;
    switch(getFunctionIndex()) {
      case 0: {
        PathFinder path = (PathFinder)getNativeInstance();
        checkArgument(nargs == 4, "findPath(fromX, fromY, toX, toY)");
        retCount = pushInts(c, path.findPath(getInt(c, 0), getInt(c, 1), getInt(c, 2), getInt(c, 3)));
        break;
      }
      case 1: {
        PathFinder path = (PathFinder)getNativeInstance();
        retCount = pushNumber(c, path.getMoveDirection());
        break;
      }
      case 2: {
        PathFinder path = (PathFinder)getNativeInstance();
        checkArgument(nargs >= 1, "setSearchDepth(Count of search times.)");
        path.setSearchDepth(getInt(c, 0));
        break;
      }
    }
    return retCount;
  }
}
