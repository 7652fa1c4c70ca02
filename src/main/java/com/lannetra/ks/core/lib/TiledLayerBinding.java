package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class TiledLayerBinding extends LibBase {
    /**
     * Each name's position is the function index that invoke switches on, so reordering or
     * inserting a name shifts every case below.
     */
    private static final String[] METHOD_NAMES = {
            "create", "getX", "getY",
            "move", "paint", "getWidth",
            "getHeight", "isVisible", "setVisible",
            "setPosition", "createAnimatedTile", "fillCells",
            "getAnimatedTile", "getCell", "getCellHeight",
            "getCellWidth", "getColumns", "getRows",
            "setAnimatedTile", "setCell", "setStaticTileSet"
    };
    /**
     * Set Cell.
     *
     * @param context the call context
     * @param i       the argument count
     * @param layer   TiledLayer
     * @return always 0
     */
    private static int setCell(CallContext context, int i, javax.microedition.a.a.c layer) {
        // Exactly three script arguments are accepted, and any other count fails before the layer
        // is touched.
        checkArgument(i == 3, "setCell requires: col, row, tileIndex");
        int col = getInt(context, 0);
        int row = getInt(context, 1);
        int index = getInt(context, 2);
        // Exceptions from the layer call are logged with the three arguments and swallowed, so a
        // failing cell update still returns 0 and the script keeps running.
        try {
            layer.a(col, row, index);
        } catch (Exception e) {
        	LOG.warn("col=" + col + ",row=" + row + ",index=" + index);
        }
        return 0;
    }

    /**
     * Creates the TiledLayer script table.
     *
     * @param state the lua state
     * @return table ScriptValue
     */
    public static ScriptValue create(LuaState state) {
        // This registers the class-level table under the name "TiledLayer". Layer instances come
        // from case 0 instead.
        return newNamedStringTable(state, "TiledLayer", METHOD_NAMES, new TiledLayerBinding().getClass());
    }

    /**
     * Invoke the method.
     *
     * @param context the call context
     * @param i     the argument count
     * @return the pushed result, or 0
     */
    @Override
    public final int invoke(CallContext context, int i) {
        int result = 0;
        switch (getFunctionIndex()) {
            // Case numbers must match the positions in METHOD_NAMES.
            case 0: // create;
                checkArgument(i == 5, "parameters requires: columns, rows, image, tileWidth, tileHeight");
                int columns = getInt(context, 0);
                int rows = getInt(context, 1);
                // The image argument is a script table holding its native object under
                // "__native_instance". If that is not already the image type, the runtime resolves
                // it, and the check below rejects anything that still is not.
                Object nimage = getTable(context, 2).get("__native_instance");
                if (!(nimage instanceof javax.microedition.a.k))
                    nimage = context.getRuntime().resolve(nimage);
                checkArgument(nimage instanceof javax.microedition.a.k, "3rd parameter has to be an Image Object.");
                javax.microedition.a.k image = (javax.microedition.a.k) nimage;
                int tileWidth = getInt(context, 3);
                int tileHeight = getInt(context, 4);
                // Arguments are read in script order (columns, rows, image, tileWidth, tileHeight)
                // and passed on in the same order.
                javax.microedition.a.a.c layer = new javax.microedition.a.a.c(columns, rows, image, tileWidth, tileHeight);
                // The new layer gets its own table with the same METHOD_NAMES, so later calls on
                // it reach the cases below with this layer as the native instance.
                result = pushObject(context, newTable(context.thread.state, layer, METHOD_NAMES, new TiledLayerBinding().getClass()));
                break;
            case 1: // getX;
                result = pushLong(context, ((javax.microedition.a.a.c) getNativeInstance()).a());
                break;
            case 2: // getY;
                result = pushLong(context, ((javax.microedition.a.a.c) getNativeInstance()).b());
                break;
            case 3: // move;
                javax.microedition.a.a.c tiledLayer = (javax.microedition.a.a.c) getNativeInstance();
                // The cast runs before the count check, so a wrong instance type fails with
                // ClassCastException before any argument error.
                checkArgument(i == 2, "Number of Arguments Error.");
                tiledLayer.b(getInt(context, 0), getInt(context, 1));
                break;
            case 4: // paint;
                javax.microedition.a.a.c layer1 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 1, "Number of Arguments Error.");
                // paint accepts either a native object or a script table. A table is unwrapped
                // only when its "__native_instance" holds a ValueHolder; otherwise the table
                // itself reaches the cast below.
                Object object = getObject(context, 0);
                if (object instanceof ScriptValue) {
                    Object nativeInstance = ((ScriptValue) object).get("__native_instance");
                    if (nativeInstance instanceof ValueHolder) {
                        object = ((ValueHolder) nativeInstance).getValue();
                    }
                }
                // The cast throws ClassCastException for anything that did not unwrap to the
                // expected type.
                layer1.a((javax.microedition.a.j) object);
                break;
            case 5: // getWidth;
                result = pushLong(context, ((javax.microedition.a.a.c) getNativeInstance()).c());
                break;
            case 6: // getHeight;
                result = pushLong(context, ((javax.microedition.a.a.c) getNativeInstance()).d());
                break;
            case 7: // isVisible;
                result = pushBoolean(context, ((javax.microedition.a.a.c) getNativeInstance()).e());
                break;
            case 8: // setVisible;
                javax.microedition.a.a.c tiledLayer1 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 1, "setVisible requires a boolean value");
                tiledLayer1.a(getBoolean(context, 0));
                break;
            case 9: // setPosition;
                javax.microedition.a.a.c tiledLayer2 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 2, "setPosition requires: x, y");
                tiledLayer2.a(getInt(context, 0), getInt(context, 1));
                break;
            case 10: // createAnimatedTile;
                javax.microedition.a.a.c tiledLayer3 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 1, "setPosition requires: staticTileIndex");
                tiledLayer3.c(getInt(context, 0));
                break;
            case 11: // fillCells;
                javax.microedition.a.a.c tiledLayer4 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 5, "fillCells requires: col, row, numCols, numRows, tileIndex");
                tiledLayer4.a(getInt(context, 0), getInt(context, 1),
                        getInt(context, 2), getInt(context, 3), getInt(context, 4));
                break;
            case 12: // getAnimatedTile;
                javax.microedition.a.a.c tiledLayer5 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 1, "getAnimatedTile requires: animatedTileIndex");
                tiledLayer5.d(getInt(context, 0));
                break;
            case 13: // getCell;
                javax.microedition.a.a.c tiledLayer6 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 2, "getCell requires: col, row");
                result = pushLong(context, tiledLayer6.d(getInt(context, 0), getInt(context, 1)));
                break;
            case 14: // getCellHeight;
                result = pushLong(context, ((javax.microedition.a.a.c) getNativeInstance()).g());
                break;
            case 15: // getCellWidth;
                result = pushLong(context, ((javax.microedition.a.a.c) getNativeInstance()).f());
                break;
            case 16: // getColumns;
                result = pushLong(context, ((javax.microedition.a.a.c) getNativeInstance()).h());
                break;
            case 17: // getRows;
                result = pushLong(context, ((javax.microedition.a.a.c) getNativeInstance()).i());
                break;
            case 18: // setAnimatedTile;
                javax.microedition.a.a.c tiledLayer7 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 2, "setAnimatedTile requires: animatedTileIndex, staticTileIndex");
                tiledLayer7.c(getInt(context, 0), getInt(context, 1));
                break;
            case 19: // setCell;
                // Kept in a separate method so that only this call's exceptions are caught and
                // logged.
                result = setCell(context, i, (javax.microedition.a.a.c) getNativeInstance());
                break;
            case 20: // setStaticTileSet;
                javax.microedition.a.a.c tiledLayer8 = (javax.microedition.a.a.c) getNativeInstance();
                checkArgument(i == 3, "setStaticTileSet requires: image, tileWidth, tileHeight");
                // This uses the same unwrapping as create, but the image is argument 0 and the
                // tile sizes follow at 1 and 2.
                Object nimage1 = getTable(context, 0).get("__native_instance");
                if (!(nimage1 instanceof javax.microedition.a.k))
                    nimage1 = context.getRuntime().resolve(nimage1);
                checkArgument(nimage1 instanceof javax.microedition.a.k, "setStaticTileSet first argument has to be a Image");
                tiledLayer8.a((javax.microedition.a.k) nimage1, getInt(context, 1), getInt(context, 2));
                break;
        }
        // result stays 0 for the setter cases, so they return no values to the script.
        return result;
    }

}
