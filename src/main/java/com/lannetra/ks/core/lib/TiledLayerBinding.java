/*
 * Exposes a MIDP TiledLayer, a grid of image tiles, to Lua scripts. create registers a global
 * "TiledLayer" table whose create entry (case 0) builds a native TiledLayer and returns a new
 * table bound to it with the same method names. Calls on that table reach invoke, which switches
 * on the function index, reads positional arguments from the call context and forwards them to the
 * bound layer. Getters push one number or boolean and return what the push returned; setters push
 * nothing and return 0.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TiledLayerBinding extends LibBase {
    /**
     * Each name's position matches the case number in invoke: "setCell" is entry 19 counting from
     * 0 and is handled by case 19. Inserting or reordering names shifts every method.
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
    private static int setCell(CallContext context, int i, TiledLayer layer) {
        // The three arguments are col, row and tileIndex, read as ints from positions 0 to 2.
        checkArgument(i == 3, "setCell requires: col, row, tileIndex");
        int col = getInt(context, 0);
        int row = getInt(context, 1);
        int index = getInt(context, 2);
        // MIDP throws for a column, row or tile index out of range. Here that failure is only
        // logged with the three values, and the script gets no error.
        try {
            layer.setCell(col, row, index);
        } catch (Exception e) {
        	LOG.info("col=" + col + ",row=" + row + ",index=" + index);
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
        // Builds the script-facing "TiledLayer" table listing every method name; unlike the table
        // made in case 0, no native layer instance is passed in.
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
        // Stays 0 for setters, which push nothing.
        int result = 0;
        switch (getFunctionIndex()) {
            case 0: // create;
                checkArgument(i == 5, "parameters requires: columns, rows, image, tileWidth, tileHeight");
                int columns = getInt(context, 0);
                int rows = getInt(context, 1);
                // The image argument is a script table. Its "__native_instance" entry is used
                // directly when it is already an Image; otherwise it goes through
                // ValueConverter.toNative before the type check.
                Object nimage = getTable(context, 2).get("__native_instance");
                if (!(nimage instanceof Image))
                    nimage = ValueConverter.toNative(nimage);
                checkArgument(nimage instanceof Image, "3rd parameter has to be an Image Object.");
                Image image = (Image) nimage;
                int tileWidth = getInt(context, 3);
                int tileHeight = getInt(context, 4);
                // For example, create(10, 8, img, 16, 16) yields a 10 by 8 grid of 16-pixel cells,
                // which getWidth and getHeight report as 160 by 128 pixels.
                TiledLayer layer = new TiledLayer(columns, rows, image, tileWidth, tileHeight);
                // Wraps the new layer in its own method table, passing the layer as that table's
                // native instance.
                result = pushObject(context, newTable(context.state, layer, METHOD_NAMES, new TiledLayerBinding().getClass()));
                break;
            case 1: // getX;
                // Coordinates and sizes are pushed through pushLong as numbers.
                result = pushLong(context, ((TiledLayer) getNativeInstance()).getX());
                break;
            case 2: // getY;
                result = pushLong(context, ((TiledLayer) getNativeInstance()).getY());
                break;
            case 3: // move;
                TiledLayer tiledLayer = (TiledLayer) getNativeInstance();
                checkArgument(i == 2, "Number of Arguments Error.");
                tiledLayer.move(getInt(context, 0), getInt(context, 1));
                break;
            case 4: // paint;
                TiledLayer layer1 = (TiledLayer) getNativeInstance();
                checkArgument(i == 1, "Number of Arguments Error.");
                // The graphics argument may be a script table holding a ValueHolder in
                // "__native_instance", which is unwrapped. Anything else is cast as is, so a value
                // that is not a Graphics throws ClassCastException.
                Object object = getObject(context, 0);
                if (object instanceof ScriptValue) {
                    Object nativeInstance = ((ScriptValue) object).get("__native_instance");
                    if (nativeInstance instanceof ValueHolder) {
                        object = ((ValueHolder) nativeInstance).getValue();
                    }
                }
                layer1.paint((Graphics) object);
                break;
            case 5: // getWidth;
                result = pushLong(context, ((TiledLayer) getNativeInstance()).getWidth());
                break;
            case 6: // getHeight;
                result = pushLong(context, ((TiledLayer) getNativeInstance()).getHeight());
                break;
            case 7: // isVisible;
                result = pushBoolean(context, ((TiledLayer) getNativeInstance()).isVisible());
                break;
            case 8: // setVisible;
                TiledLayer tiledLayer1 = (TiledLayer) getNativeInstance();
                checkArgument(i == 1, "setVisible requires a boolean value");
                tiledLayer1.setVisible(getBoolean(context, 0));
                break;
            case 9: // setPosition;
                TiledLayer tiledLayer2 = (TiledLayer) getNativeInstance();
                checkArgument(i == 2, "setPosition requires: x, y");
                tiledLayer2.setPosition(getInt(context, 0), getInt(context, 1));
                break;
            case 10: // createAnimatedTile;
                TiledLayer tiledLayer3 = (TiledLayer) getNativeInstance();
                checkArgument(i == 1, "setPosition requires: staticTileIndex");
                // MIDP returns the new animated tile's index, which is negative: -1 for the first,
                // -2 for the next.
                result = pushLong(context, tiledLayer3.createAnimatedTile(getInt(context, 0)));
                break;
            case 11: // fillCells;
                TiledLayer tiledLayer4 = (TiledLayer) getNativeInstance();
                checkArgument(i == 5, "fillCells requires: col, row, numCols, numRows, tileIndex");
                // Arguments are col, row, numCols, numRows and tileIndex in that order. The block
                // numCols wide and numRows high, starting at (col, row), gets one tile index.
                tiledLayer4.fillCells(getInt(context, 0), getInt(context, 1),
                        getInt(context, 2), getInt(context, 3), getInt(context, 4));
                break;
            case 12: // getAnimatedTile;
                TiledLayer tiledLayer5 = (TiledLayer) getNativeInstance();
                checkArgument(i == 1, "getAnimatedTile requires: animatedTileIndex");
                result = pushLong(context, tiledLayer5.getAnimatedTile(getInt(context, 0)));
                break;
            case 13: // getCell;
                TiledLayer tiledLayer6 = (TiledLayer) getNativeInstance();
                checkArgument(i == 2, "getCell requires: col, row");
                // The pushed value is the stored tile index: 0 for an empty cell, negative for an
                // animated tile.
                result = pushLong(context, tiledLayer6.getCell(getInt(context, 0), getInt(context, 1)));
                break;
            case 14: // getCellHeight;
                result = pushLong(context, ((TiledLayer) getNativeInstance()).getCellHeight());
                break;
            case 15: // getCellWidth;
                result = pushLong(context, ((TiledLayer) getNativeInstance()).getCellWidth());
                break;
            case 16: // getColumns;
                result = pushLong(context, ((TiledLayer) getNativeInstance()).getColumns());
                break;
            case 17: // getRows;
                result = pushLong(context, ((TiledLayer) getNativeInstance()).getRows());
                break;
            case 18: // setAnimatedTile;
                TiledLayer tiledLayer7 = (TiledLayer) getNativeInstance();
                checkArgument(i == 2, "setAnimatedTile requires: animatedTileIndex, staticTileIndex");
                // Points an animated tile index (negative) at a static tile index.
                tiledLayer7.setAnimatedTile(getInt(context, 0), getInt(context, 1));
                break;
            case 19: // setCell;
                // Delegated to the helper, so a failing set is logged instead of raised.
                result = setCell(context, i, (TiledLayer) getNativeInstance());
                break;
            case 20: // setStaticTileSet;
                TiledLayer tiledLayer8 = (TiledLayer) getNativeInstance();
                checkArgument(i == 3, "setStaticTileSet requires: image, tileWidth, tileHeight");
                // Uses the same Image unwrapping as create, but the image is argument 0 and the
                // tile sizes follow at 1 and 2.
                Object nimage1 = getTable(context, 0).get("__native_instance");
                if (!(nimage1 instanceof Image))
                    nimage1 = ValueConverter.toNative(nimage1);
                checkArgument(nimage1 instanceof Image, "setStaticTileSet first argument has to be a Image");
                tiledLayer8.setStaticTileSet((Image) nimage1, getInt(context, 1), getInt(context, 2));
                break;
        }
        // This is what a push helper returned, or 0 when nothing was pushed or the index matches
        // no case.
        return result;
    }

}
