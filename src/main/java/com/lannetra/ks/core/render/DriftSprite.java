/*
 * Draws one image each frame at a position held as doubles, then moves that position by the same
 * speed on both axes, so the sprite travels diagonally by one speed step per draw. apply replaces
 * the image, the position and the speed from script arguments, while remove and applyCommand do
 * nothing.
 */
package com.lannetra.ks.core.render;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.ScriptValue;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * 每次绘制后按速度同时沿 X、Y 方向移动的精灵对象。
 */
final class DriftSprite extends RenderBase {

    private Image sprite;
    private double x;
    private double y;
    private double speed;
    
    public DriftSprite(ScriptValue spr, int x, int y, double speed) {
        sprite = ValueConverter.toImage(spr);
        this.x = x;
        this.y = y;
        this.speed = speed;
        active = true;
        visible = true;
    }
    
    @Override
    public final void apply(CallContext context) {
        sprite = ValueConverter.toImage(LibBase.getTable(context, 0));
        x = LibBase.getInt(context, 1);
        y = LibBase.getInt(context, 2);
        // Arguments 3 and 4 are read and ignored, so speed always comes from argument 5. It is
        // read as an int, so only the constructor can set a fractional speed.
        LibBase.getInt(context, 3);
        LibBase.getInt(context, 4);
        speed = LibBase.getInt(context, 5);
    }
    
    @Override
    public final void remove(CallContext context) {
    }
    
    @Override
    public final void applyCommand(CallContext context, int command) {
    }
    
    @Override
    public final void draw(Graphics pen) {
        // The position is truncated for drawing, e.g. x 2.7 draws at 2. The move comes after the
        // draw, so the first frame shows the starting point.
        pen.drawImage(sprite, (int)x, (int)y, 0);
        x += speed;
        y += speed;
    }
}
