package com.lannetra.ks.core.render;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.ScriptValue;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * 表示不可移动的单一精灵对象。
 */
final class SpritePlacement extends RenderBase {

    private Image sprite;
    private int x;
    private int y;

    /**
     * 构造精灵对象。
     * @param spr 精灵表。
     * @param x 对象的 X 坐标。
     * @param y 对象的 Y 坐标。
     */
    public SpritePlacement(ScriptValue spr, int x, int y) {
        this.x = x;
        this.y = y;
        sprite = ValueConverter.toImage(spr);
    }

    /**
     * 将精灵对象重新设置到新的属性。
     * @param ctx 脚本指针。
     */
    @Override
    public final void apply(CallContext ctx) {
        // Arguments are the image table, then x, then y, and all three are replaced together.
        sprite = ValueConverter.toImage(LibBase.getTable(ctx, 0));
        x = LibBase.getInt(ctx, 1);
        y = LibBase.getInt(ctx, 2);
    }

    /**
     * 使用指定对象的特定方法执行特定的命令。
     * <p>
     * 当前不支持任何命令的执行。
     * @param ctx 脚本指针。
     * @param id 命令 ID。
     */
    @Override
    public final void applyCommand(CallContext ctx, int id) {
        // 暂时什么也不做。
    }

    /**
     * 精灵对象被绘制在指定的图形上。
     * @param pen 目标图形。
     */
    @Override
    public final void draw(Graphics pen) {
        // The position stays fixed; only apply changes x or y.
        pen.drawImage(sprite, x, y, 0);
    }

    /**
     * 当前不执行任何操作。
     * @param ctx 脚本指针。
     */
    @Override
    public final void remove(CallContext ctx) {
        // 暂时什么也不做。
    }
}
