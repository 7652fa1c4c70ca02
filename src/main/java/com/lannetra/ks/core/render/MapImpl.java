package com.lannetra.ks.core.render;

import com.lannetra.ks.core.bridge.VMWindow;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.log.Logger;
import com.lannetra.b.CollisionMap;
import com.lannetra.b.LayerHeader;
import com.lannetra.b.LayerListener;
import com.lannetra.b.MoveListener;
import com.lannetra.b.SpriteGroup;
import com.lannetra.b.TriggerRegistry;
import com.lannetra.net.http.util.IllegalFormatException;
import com.lannetra.viewer.Scene;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.graphics.Graphics;

/**
 * 表示地图对象。
 */
final class MapImpl extends VMWindow implements LayerListener, MoveListener {

    private SpriteGroup grid;
    private CollisionMap collisionTable;
    private TriggerRegistry triggerTable;

    static {
        Logger.getLogger("MapImpl");
    }

    /**
     * 构造地图对象。
     * @param state
     *            脚本虚拟机。
     * @param x
     *            地图的 X 坐标。
     * @param y
     *            地图的 Y 坐标。
     */
    protected MapImpl(LuaState state, Scene canvas, int x, int y) {
        super(state, canvas, x, y);
        // Both the grid and the collision table load through the VM's resource loader.
        grid = new SpriteGroup(state.getResourceManager());
        collisionTable = new CollisionMap(state.getResourceManager());
        triggerTable = new TriggerRegistry(this);
        // Registers this map as the grid's listener.
        grid.setListener(this);
    }

    /**
     * 构造地图对象。
     * @param state
     *            脚本虚拟机。
     * @param x
     *            地图的 X 坐标。
     * @param y
     *            地图的 Y 坐标。
     * @param width
     *            地图的宽。
     * @param height
     *            地图的高。
     */
    protected MapImpl(LuaState state, Scene canvas, int x, int y, int width, int height) {
        super(state, canvas, x, y, width, height);
        grid = new SpriteGroup(state.getResourceManager());
        collisionTable = new CollisionMap(state.getResourceManager());
        triggerTable = new TriggerRegistry(this);
        grid.setListener(this);
    }

    /**
     * 按两个坐标值判断所在图块是否允许移动。
     * @param pixelX
     *            第一个坐标值。
     * @param pixelY
     *            第二个坐标值。
     * @return 是否允许移动。
     */
    public final boolean isWalkable(int pixelX, int pixelY) {
        // The pixels are turned into the row and column of their tile, without the bounds check
        // that isMovableAt applies; a tile outside the collision table is not walkable.
        return collisionTable.isWalkableTile(collisionTable.pixelToRow(pixelY),
                collisionTable.pixelToColumn(pixelX));
    }

    /**
     * 判断给定像素位置所在的图块是否允许移动。
     * @param pixelX
     *            像素 X 坐标。
     * @param pixelY
     *            像素 Y 坐标。
     * @return 是否允许移动。
     */
    public final boolean isMovableAt(int pixelX, int pixelY) {
        boolean movable = false;
        // The bounds are inclusive and use the column count times the tile width. With 20 columns
        // of 16-unit tiles, pixelX 0 to 320 passes. Outside the bounds the answer is false without
        // asking the collision table.
        if ((pixelX >= 0) && (pixelY >= 0)
                && (pixelX <= ((grid.getMaxCols()) * (grid.getMaxRight())))
                && (pixelY <= ((grid.getMaxRows()) * (grid.getMaxBottom())))) {
            int col = collisionTable.pixelToColumn(pixelX);
            int row = collisionTable.pixelToRow(pixelY);
            // isWalkableTile takes the row before the column here.
            movable = collisionTable.isWalkableTile(row, col);
        }
        return movable;
    }

    /**
     * 判断给定像素位置所在的图块是否允许移动。
     * @param unique
     *            标识 ID。
     * @param pixelX
     *            像素 X 坐标。
     * @param pixelY
     *            像素 Y 坐标。
     * @return 是否允许移动。
     */
    public final boolean canMoveToCell(String unique, int pixelX, int pixelY) {
        boolean movable = false;
        if ((pixelX >= 0) && (pixelY >= 0)
                && (pixelX <= ((grid.getMaxCols()) * (grid.getMaxRight())))
                && (pixelY <= ((grid.getMaxRows()) * (grid.getMaxBottom())))) {
            int col = collisionTable.pixelToColumn(pixelX);
            int row = collisionTable.pixelToRow(pixelY);
            // This is the same bounds check as isMovableAt, but walkability is asked for the
            // object with this id.
            movable = collisionTable.isWalkableFor(unique, row, col);
        }
        return movable;
    }

    /**
     * 加载阻档表文件。
     * @param state
     *            Lua 虚拟机。
     * @param file
     *            文件名。
     * @return 文件加载成功返回 <code>true</code>。
     */
    public final boolean loadMapFile(LuaState state, String file) {
        boolean ok = false;
        try {
            InputStream input = state.openResource(file);
            if ((input != null) && (input.available() > 0)) {
                DataInputStream stream = new DataInputStream(input);
                // The grid reads first and the trigger table continues from where it stopped, so
                // the file holds grid data followed by trigger data.
                grid.readSprites(getWidth(), getHeight(), stream);
                triggerTable.read(stream);
                stream.close();
                // Collision data is loaded by file name after the stream is closed, not from the
                // stream.
                collisionTable.loadFile(file);
                ok = true;
            }
        }
        catch (IOException io) {
        }
        catch (IllegalFormatException ie) {
        }
        // A missing or empty file, an IOException or an IllegalFormatException shows up only as
        // false.
        return ok;
    }

    /**
     * 加载阻档表资料。
     * @param parts
     *            地图阻挡表。
     */
    public final void updateCollisionObject(ScriptValue parts) {
        // The table must carry guid, footX, footY, colliWidth and colliHeight. These are passed to
        // the collision table as the region for that guid.
        String guid = ValueConverter.stringField(parts, "guid");
        int footX = ValueConverter.intField(parts, "footX");
        int footY = ValueConverter.intField(parts, "footY");
        int colliWidth = ValueConverter.intField(parts, "colliWidth");
        int colliHeight = ValueConverter.intField(parts, "colliHeight");
        collisionTable.markRegion(guid, footX, footY, colliWidth, colliHeight);
    }

    /**
     * 将地图成员渲染到指定图形上。
     * @param canvas
     *            指定图形。
     */
    @Override
    public final void paint(Graphics canvas) {
        // The grid is updated on the canvas before the base window paints.
        grid.update(canvas);
        super.paint(canvas);
    }

    /**
     * 获取当前地图名称。
     * @return 地图名。
     */
    public final String getLevelName() {
        return grid.getFirstName();
    }

    /**
     * 设置地图平移速度。
     * @param hSpeed
     *            地图左右平移速度。
     * @param vSpeed
     *            地图上下平移速度。
     */
    public final void setMoveSpeed(int hSpeed, int vSpeed) {
        grid.setSpeed(hSpeed, vSpeed);
    }

    /**
     * 获取指定图块索引的阻档信息。
     * @param index
     *            图块索引。
     * @return 阻档信息。
     */
    public final boolean isCellWalkable(int index) {
        return collisionTable.isWalkableIndex(index);
    }

    /**
     * 触发指定图块索引上的事件。
     * @param index
     *            图块索引。
     * @return 触发信息。
     */
    public final boolean triggerCell(int index) {
        return triggerTable.fire(index);
    }

    /**
     * 触发给定位置所在图块上的事件。
     * @param pixelX
     *            像素 X 坐标。
     * @param pixelY
     *            像素 Y 坐标。
     * @return 触发信息。
     */
    public final boolean triggerAt(int pixelX, int pixelY) {
        // The pixel position is first turned into a tile index, so this fires the same trigger as
        // triggerCell with that index.
        int index = collisionTable.toIndex(collisionTable.pixelToRow(pixelY),
                collisionTable.pixelToColumn(pixelX));
        return triggerTable.fire(index);
    }

    /**
     * 判断指定对象能否向左移动。
     * @param unique
     *            标识 ID。
     * @param index
     *            地图上的图块 ID。
     * @return 指定图块索引所在的图块的阻档信息。
     */
    public final boolean canMoveLeft(String unique, int index) {
        return collisionTable.canMoveLeft(unique, index);
    }

    /**
     * 判断指定对象能否向右移动。
     * @param unique
     *            标识 ID。
     * @param index
     *            地图上的图块 ID。
     * @return 指定图块索引所在的图块的阻档信息。
     */
    public final boolean canMoveRight(String unique, int index) {
        return collisionTable.canMoveRight(unique, index);
    }

    /**
     * 获取地图上指定标识 ID 所占用的图块 ID 数组。
     * @param unique
     *            标识 ID。
     * @return 标识 ID 对象所占用的数组。
     */
    public final int[] getCellsOf(String unique) {
        return collisionTable.getRegionIndices(unique);
    }

    /**
     * 判断指定对象能否向上移动。
     * @param unique
     *            标识 ID。
     * @param index
     *            地图上的图块 ID。
     * @return 指定图块索引所在的图块的阻档信息。
     */
    public final boolean canMoveUp(String unique, int index) {
        return collisionTable.canMoveUp(unique, index);
    }

    /**
     * 判断指定对象能否向下移动。
     * @param unique
     *            标识 ID。
     * @param index
     *            地图上的图块 ID。
     * @return 指定图块索引所在的图块的阻档信息。
     */
    public final boolean canMoveDown(String unique, int index) {
        return collisionTable.canMoveDown(unique, index);
    }

    /**
     * 获取指定标识 ID 所占用的行列数组。
     * @param unique
     *            标识 ID。
     */
    public final int[][] getCellsOfAll(String unique) {
        return collisionTable.getRegionCells(unique);
    }

    /**
     * 获取地图总列数。
     * @return 地图的总列数。
     */
    public final int getColumn() {
        // The grid's MaxCols value is exposed as the column count and MaxRows as the row count.
        // The bounds checks above pair them the same way.
        return grid.getMaxCols();
    }

    /**
     * 获取地图总行数。
     * @return 地图的总行数。
     */
    public final int getRow() {
        return grid.getMaxRows();
    }

    /**
     * 获取地图中每一个图块的宽。
     * @return 地图的宽。
     */
    public final int getMovableWidth() {
        return grid.getMaxRight();
    }

    /**
     * 获取地图中每一个图块的高。
     * @return 地图的高。
     */
    public final int getMovableHeight() {
        return grid.getMaxBottom();
    }

    /**
     * 从地图上获取地图的当前坐标。
     * @return 地图坐标。
     */
    public final int[] getPosition() {
        return grid.getOffset();
    }

    /**
     * 触发图块事件。
     * @param header
     *            图块事件对象，不可以为空（<code>null</code>）。
     */
    @Override
    public final void onTrigger(LayerHeader header) {
        // A fresh table is posted for each trigger. EventExecute and EventID both carry the event
        // id.
        Hashtable values = new Hashtable();
        values.put("EventExecute", header.getKind());
        values.put("asynFile", header.getPath());
        values.put("asynFunc", header.getSource());
        values.put("EventID", header.getKind());
        values.put("EventName", header.getName());
        values.put("EventBundle", header.getData());
        vm.asyncCall(values);
    }

    /**
     * 地图移动完毕。
     */
    @Override
    public final void onMoveFinished() {
        // The handler is looked up on every call, so script may set or clear onMoveEnd at any
        // time. A value that is not a function fails the cast.
        ScriptFunction func = (ScriptFunction) vmObject.get("onMoveEnd");
        if (func != null) {
            // The handler receives the map's script table followed by two nils.
            super.invokeHandler(func, new Object[] {
                    vmObject, null, null
            });
        }
    }

    /**
     * 设置地图平移。
     * @param deltaX
     *            X 偏移。
     * @param deltaY
     *            Y 偏移。
     */
    public final void moveTo(int deltaX, int deltaY) {
        grid.setTarget(deltaX, deltaY);
    }
}
