/*
 * Exposes a map window to scripts. newCanvas and newCanvasWithBounds build a MapImpl, wrap it in a
 * script table whose method names are the inherited methodNames followed by 19 map names, and hand
 * that table back to the map. When a script calls a method on the table, invoke dispatches on the
 * function index: indices 13 to 31 are handled here and every other index goes to CanvasBinding.
 * Each map case casts the bound native instance to MapImpl, reads arguments from the call context
 * and pushes results onto the script stack.
 */
package com.lannetra.ks.core.render;

import com.lannetra.ks.core.bridge.CanvasBinding;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

/**
 * 地图库脚本封装类。
 */
public final class MapScriptLib extends CanvasBinding {

    /**
     * Sized to hold the inherited names plus the 19 map names appended in the static block below.
     */
    private static final String[] functionNames = new String[methodNames.length + 19];

    static {
        final String[] names = {
                "loadMap",
                "getLevelName",
                "moveTo",
                "setMoveSpeed",
                "getColumn",
                "getRow",
                "getMovableWidth",
                "getMovableHeight",
                "checkMovable",
                "triggerEvent",
                "updateCollisionObject",
                "checkMovableXY",
                "getMovedXY",
                "canMoveLeft",
                "canMoveRight",
                "canMoveUpper",
                "canMoveNeither",
                "getCellIndex",
                "getCellRowColumn"
        };
        // The inherited names come first so their positions stay unchanged, and the map names
        // follow from position methodNames.length.
        System.arraycopy(methodNames, 0, functionNames, 0, methodNames.length);
        System.arraycopy(names, 0, functionNames, methodNames.length, names.length);
    }

    public static ScriptValue newCanvas(LuaState vm, int x, int y) {
        // The map is created first so the table can wrap it; setVmObject then gives the map a
        // reference to that same table.
        MapImpl view = new MapImpl(vm, vm.scene, x, y);
        // An instance is created only to obtain the class object passed to newTable.
        ScriptValue table = newTable(vm, view, functionNames, new MapScriptLib().getClass());
        view.setVmObject(table);
        return table;
    }

    /**
     * Same as newCanvas, but passes an explicit width and height to the MapImpl constructor.
     */
    public static ScriptValue newCanvasWithBounds(LuaState vm, int x, int y, int w, int h) {
        MapImpl view = new MapImpl(vm, vm.scene, x, y, w, h);
        ScriptValue table = newTable(vm, view, functionNames,
                new MapScriptLib().getClass());
        view.setVmObject(table);
        return table;
    }

    /**
     * 按当前方法索引执行对应的地图脚本函数，并将返回值压入脚本堆栈。
     * <p>
     * 部分函数会先检查参数数量，不符合时报告错误。
     * @param context 函数的脚本调用指针。
     * @param numArgs 方法传递的参数列表数量。
     * @return 压入脚本堆栈的返回值数量。
     */
    @Override
    public final int invoke(CallContext context, int numArgs) {
        // Cases that only act, such as 15, 16 and 23, leave this at 0, so the script receives no
        // return value.
        int numRets = 0;
        switch (getFunctionIndex()) {
        case 13:
            MapImpl map = (MapImpl) getNativeInstance();
            // For loadMap, an error is reported unless exactly one argument, the file name, is
            // given.
            checkArgument(numArgs == 1, "Number of Arguments Error.");
            String file = getString(context, 0);
            // A missing, empty or unreadable file gives false here rather than an error.
            boolean ok = map.loadMapFile(context.state, file);
            numRets = pushBoolean(context, ok);
            break;
        case 14:
            numRets = pushObject(context, ((MapImpl) getNativeInstance()).getLevelName());
            break;
        case 15:
            map = (MapImpl) getNativeInstance();
            checkArgument(numArgs == 2, "Number of Arguments Error.");
            map.moveTo(getInt(context, 0), getInt(context, 1));
            break;
        case 16:
            map = (MapImpl) getNativeInstance();
            checkArgument(numArgs == 2, "Number of Arguments Error.");
            map.setMoveSpeed(getInt(context, 0), getInt(context, 1));
            break;
        case 17:
            numRets = pushLong(context, ((MapImpl) getNativeInstance()).getColumn());
            break;
        case 18:
            numRets = pushLong(context, ((MapImpl) getNativeInstance()).getRow());
            break;
        case 19:
            numRets = pushLong(context, ((MapImpl) getNativeInstance()).getMovableWidth());
            break;
        case 20:
            numRets = pushLong(context, ((MapImpl) getNativeInstance()).getMovableHeight());
            break;
        // One argument is read as a tile index and two as pixel X and Y. Any other count answers
        // false rather than an error. The two-argument form uses isWalkable, which skips the map
        // bounds check.
        case 21:
            map = (MapImpl) getNativeInstance();
            switch (numArgs) {
            case 1:
                numRets = pushBoolean(context, map.isCellWalkable(getInt(context, 0)));
                break;
            case 2:
                numRets = pushBoolean(context,
                        map.isWalkable(getInt(context, 0), getInt(context, 1)));
                break;
            default:
                numRets = pushBoolean(context, false);
                break;
            }
            break;
        // Uses the same split by argument count as case 21, but a wrong count pushes nil instead
        // of false.
        case 22:
            map = (MapImpl) getNativeInstance();
            switch (numArgs) {
            case 1:
                numRets = pushBoolean(context, map.triggerCell(getInt(
                        context, 0)));
                break;
            case 2:
                numRets = pushBoolean(context, map.triggerAt(getInt(context,
                        0), getInt(context, 1)));
                break;
            default:
                numRets = pushNil(context);
                break;
            }
            break;
        // Reads the collision description from argument 0 without checking the argument count.
        case 23:
          ((MapImpl) getNativeInstance()).updateCollisionObject(getTable(context, 0));
          break;
        // Two arguments test a pixel position within map bounds. Three take an owner first, either
        // a table whose guid field is used or a plain string; any other type leaves unique null.
        case 24:
            map = (MapImpl) getNativeInstance();
            switch (numArgs) {
            case 2:
                numRets = pushBoolean(context,
                        map.isMovableAt(getInt(context, 0), getInt(context, 1)));
                break;
            case 3:
                Object param = getObject(context, 0);
                String unique = null;
                if (param instanceof ScriptValue) {
                    unique = ValueConverter.stringField((ScriptValue)param, "guid");
                } else if (param instanceof String) {
                    unique = (String)param;
                }
                numRets = pushBoolean(context,
                        map.canMoveToCell(unique, getInt(context, 1),
                                getInt(context, 2)));
                break;
            default:
                numRets = pushNil(context);
                break;
            }
            break;
        // Pushes the map offset as two values, X then Y. numRets is set by hand because two pushes
        // were made.
        case 25:
            int[] xy = ((MapImpl) getNativeInstance()).getPosition();
            pushLong(context, xy[0]);
            pushLong(context, xy[1]);
            numRets = 2;
            break;
        // Cases 26 to 29 take the owner as a string plus a tile index, with no table form and no
        // argument count check.
        case 26:
            numRets = pushBoolean(context,
                    ((MapImpl) getNativeInstance()).canMoveLeft(getString(context,
                            0), getInt(context, 1)));
            break;
        case 27:
            numRets = pushBoolean(context,
                    ((MapImpl) getNativeInstance()).canMoveRight(
                            getString(context, 0), getInt(context, 1)));
            break;
        case 28:
            numRets = pushBoolean(context,
                    ((MapImpl) getNativeInstance()).canMoveUp(
                            getString(context, 0), getInt(context, 1)));
            break;
        case 29:
            numRets = pushBoolean(context,
                    ((MapImpl) getNativeInstance()).canMoveDown(
                            getString(context, 0), getInt(context, 1)));
            break;
        // Resolves the owner the same way as case 24. Nil is pushed when no owner string is found;
        // otherwise the owner's tile indices are pushed through pushInts.
        case 30:
            map = (MapImpl) getNativeInstance();
            Object param = getObject(context, 0);
            String unique = null;
            if (param instanceof ScriptValue) {
                unique = ValueConverter.stringField((ScriptValue) param, "guid");
            } else if (param instanceof String) {
                unique = (String) param;
            }
            if (unique != null) {
                numRets = pushInts(context, map.getCellsOf(unique));
            } else {
                numRets = pushNil(context);
            }
            break;
        // Unlike case 30, a null owner goes straight to getCellsOfAll, and its result is pushed as
        // a single object.
        case 31:
            map = (MapImpl) getNativeInstance();
            param = getObject(context, 0);
            unique = null;
            if (param instanceof ScriptValue) {
                unique = ValueConverter.stringField((ScriptValue) param, "guid");
            } else if (param instanceof String) {
                unique = (String) param;
            }
            numRets = pushObject(context, map.getCellsOfAll(unique));
            break;
        // Any index not handled above, including the inherited methods, is passed to
        // CanvasBinding.
        default:
            numRets = super.invoke(context, numArgs);
        }
        return numRets;
    }
}
