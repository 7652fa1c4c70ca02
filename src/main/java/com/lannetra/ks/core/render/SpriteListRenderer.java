/*
 * Draws a list of images at positions taken from a separate placement list, both built from two
 * script tables. sprites holds one image per script-table entry, and each cells entry is an int
 * triple of 0-based sprite index, X and Y. apply, applyCommand and remove choose which list to
 * edit by comparing the passed table with the two stored tables by reference. draw walks cells in
 * order and paints the image each entry points to.
 */
package com.lannetra.ks.core.render;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * 表示精灵列表对象。
 */
final class SpriteListRenderer extends RenderBase {

    /**
     * The original script tables are kept so that later calls can be matched to them by reference
     * and edited in step with the Java lists.
     */
    private ScriptValue spriteTable;
    private ScriptValue cellTable;
    private Vector sprites;
    private Vector cells;

    /**
     * 根据 <code>spriteTable</code> 和 <code>cellTable</code> 构造一个精灵列表对象。
     * @param spriteTable 精灵列表。
     * @param cellTable 精灵排列的表格。
     */
    public SpriteListRenderer(ScriptValue spriteTable, ScriptValue cellTable) {
        this.spriteTable = spriteTable;
        this.cellTable = cellTable;
        // Both size and vals.length come from the table length, so the loop covers every entry.
        int size = spriteTable.length();
        ScriptValue[] vals = toSpriteArray(spriteTable);
        sprites = new Vector(vals.length);
        for (int ix = 0; ix < size; ++ix) {
            Image img = ValueConverter.toImage(vals[ix]);
            // Entries whose image conversion gives null are kept as null, so every sprite keeps
            // its index from the script table.
            sprites.addElement(img);
        }
        ScriptValue[] cells = toSpriteArray(cellTable);
        int len = cells.length;
        this.cells = new Vector(cells.length);
        for (int ix = 0; ix < len; ++ix) {
            int[] items = new int[3];
            // Each placement row needs numbers at keys 1 to 3; a missing key gives null, and
            // intValue then throws. For example, row {2, 10, 20} becomes {1, 10, 20}, which draws
            // the second sprite at (10, 20).
            Double x = (Double) cells[ix].get(LuaState.toNumber(1));
            Double y = (Double) cells[ix].get(LuaState.toNumber(2));
            Double s = (Double) cells[ix].get(LuaState.toNumber(3));
            items[0] = x.intValue() - 1;
            items[1] = y.intValue();
            items[2] = s.intValue();
            this.cells.addElement(items);
        }
    }

    /**
     * 按参数替换精灵表或排列表中的一个元素。
     * @param ctx 脚本指针。
     */
    @Override
    public final void apply(CallContext ctx) {
        // Argument 0 selects the table, argument 1 is a 1-based index and argument 2 is the
        // replacement. The Java list changes at index - 1 and the script table at index. If the
        // table matches neither stored table, data stays null, and null is what gets put into it.
        ScriptValue table = LibBase.getTable(ctx, 0);
        int index = LibBase.getInt(ctx, 1);
        ScriptValue data = null;
        if (spriteTable == table) {
            data = LibBase.getTable(ctx, 2);
            sprites.setElementAt(ValueConverter.toImage(data), index - 1);
        } else if (cellTable == table) {
            data = LibBase.getTable(ctx, 2);
            // The placement array is changed in place, so draw sees the new values on its next
            // pass.
            int[] items = (int[]) cells.elementAt(index - 1);
            items[0] = ValueConverter.intAt(data, 1) - 1;
            items[1] = ValueConverter.intAt(data, 2);
            items[2] = ValueConverter.intAt(data, 3);
        }
        table.put(LuaState.toNumber(index), data);
    }

    /**
     * 使用指定对象的特定方法执行特定的命令。
     * <p>
     * 当前只有以下几个命令有用：
     * <ul>
     * <li><code>3</code> 插入精灵或者精灵排列信息。</li>
     * <li><code>2</code> 添加新的精灵或者精灵排列信息。</li>
     * </ul>
     * @param ctx 脚本指针。
     * @param id 命令 ID。
     */
    @Override
    public final void applyCommand(CallContext ctx, int id) {
        ScriptValue table = LibBase.getTable(ctx, 0);
        switch (id) {
            // Inserts at 1-based position index. For example, index 2 in a three-entry list puts
            // the new entry at Java position 1 and moves the old second and third entries to third
            // and fourth.
            case 3:
                int index = LibBase.getInt(ctx, 1);
                ScriptValue data = LibBase.getTable(ctx, 2);
                if (spriteTable == table) {
                    sprites.insertElementAt(ValueConverter.toImage(data), index - 1);
                } else if (cellTable == table) {
                    int[] items = new int[3];
                    items[0] = ValueConverter.intAt(data, 1) - 1;
                    items[1] = ValueConverter.intAt(data, 2);
                    items[2] = ValueConverter.intAt(data, 3);
                    cells.insertElementAt(items, index - 1);
                }
                // The script table shifts its later entries up as well.
                for (int ix = table.length(); ix >= index; --ix) {
                    // The loop walks down from the last entry, so each value is copied up before
                    // its slot is overwritten. length() is read before the first put, so only the
                    // original entries move.
                    table.put(LuaState.toNumber(ix + 1),
                            table.get(LuaState.toNumber(ix)));
                }
                table.put(LuaState.toNumber(index), data);
                break;
            // Appends to the end of the Java list and of the script table. item stays null if the
            // table matches neither stored table.
            case 2:
                ScriptValue item = null;
                if (spriteTable == table) {
                    item = LibBase.getTable(ctx, 1);
                    sprites.addElement(ValueConverter.toImage(item));
                } else if (cellTable == table) {
                    item = LibBase.getTable(ctx, 1);
                    int[] items = new int[3];
                    items[0] = ValueConverter.intAt(item, 1) - 1;
                    items[1] = ValueConverter.intAt(item, 2);
                    items[2] = ValueConverter.intAt(item, 3);
                    cells.addElement(items);
                }
                // length() already counts the original entries, so the new item lands one past
                // them.
                table.put(LuaState.toNumber(table.length() + 1), item);
                break;
        }
    }

    /**
     * 列表内所有精灵都被绘制在指定的图形上。
     * @param pen 目标图形。
     */
    @Override
    public final void draw(Graphics pen) {
        // Placements are drawn in list order, so later entries paint over earlier ones.
        Enumeration items = cells.elements();
        while (items.hasMoreElements()) {
            int[] unit = (int[]) items.nextElement();
            // unit[0] must be a valid index into sprites, or elementAt throws. A null sprite
            // draws nothing.
            Image sprite = (Image) sprites.elementAt(unit[0]);
            if (sprite != null) {
                pen.drawImage(sprite, unit[1], unit[2], 0);
            }
        }
    }

    /**
     * 按参数移除精灵表或排列表中的一个元素。
     * @param ctx 脚本指针。
     */
    @Override
    public final void remove(CallContext ctx) {
        ScriptValue table = LibBase.getTable(ctx, 0);
        // Converts the script's 1-based index to a 0-based list position. Only the Java list
        // shrinks; unlike apply and applyCommand, the script table is not edited here.
        int index = LibBase.getInt(ctx, 1) - 1;
        if (spriteTable == table) {
            sprites.removeElementAt(index);
        } else if (cellTable == table) {
            cells.removeElementAt(index);
        }
    }
}
