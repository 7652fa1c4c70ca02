/*
 * A window that owns a list of script-created renderers and draws them on each paint. Each create
 * method builds one renderer, appends it to the draw list, wraps it in a script object from
 * SpriteLib and records which renderer that object maps to. paint walks the list in insertion
 * order, draws the entries that are active and visible, and drops the inactive ones after the
 * walk. The three containers are allocated in onCreate, and both the create methods and paint rely
 * on them.
 */
package com.lannetra.ks.core.render;

import com.lannetra.ks.core.bridge.VMWindow;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.log.Logger;
import com.lannetra.viewer.Scene;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.graphics.Graphics;

/**
 * 创建并绘制渲染对象的窗口。
 */
final class RenderFactory extends VMWindow {

    /**
     * Draw order is insertion order, so renderers created later are painted over earlier ones.
     */
    private Vector renderers;
    /**
     * Maps each script object returned by a create method to its renderer.
     */
    private Hashtable rendererByHandle;
    /**
     * Scratch list that collects inactive renderers during one paint pass; it is emptied at the
     * end of that pass.
     */
    private Vector pendingRemoval;

    static {
        Logger.getLogger("RenderFactoryImpl");
    }

    protected RenderFactory(LuaState state, Scene canvas, int x, int y) {
        super(state, canvas, x, y);
    }

    protected RenderFactory(LuaState state, Scene canvas, int x, int y, int width,
            int height) {
        super(state, canvas, x, y, width, height);
    }

    @Override
    protected final void onCreate() {
        renderers = new Vector(0);
        pendingRemoval = new Vector(0);
        rendererByHandle = new Hashtable();
    }

    public final ScriptValue createPlacement(LuaState state, ScriptValue spr, int x,
            int y) {
        SpritePlacement sprite = new SpritePlacement(spr, x, y);
        renderers.addElement(sprite);
        ScriptValue script = SpriteLib.createSprite(state, sprite);
        rendererByHandle.put(script, sprite);
        return script;
    }


    public final ScriptValue createSpriteList(LuaState state, ScriptValue spr, ScriptValue cell) {
        SpriteListRenderer sprite = new SpriteListRenderer(spr, cell);
        renderers.addElement(sprite);
        ScriptValue script = SpriteLib.createSprite(state, sprite);
        rendererByHandle.put(script, sprite);
        return script;
    }

    public final ScriptValue createDriftSprite(LuaState state, ScriptValue spr, int x, int y, double speed) {
        DriftSprite sprite = new DriftSprite(spr, x, y, speed);
        renderers.addElement(sprite);
        ScriptValue script = SpriteLib.createSprite(state, sprite);
        rendererByHandle.put(script, sprite);
        return script;
    }

    /**
     * 绘制所有有效且可见的对象，并移除已失效的对象。
     * @param canvas 目标图形。
     */
    @Override
    public final void paint(Graphics canvas) {
        // Holds the vm monitor for the whole pass, so any code synchronized on the same vm waits
        // until drawing and pruning finish.
        synchronized (vm) {
            try {
                Enumeration views = renderers.elements();
                while (views.hasMoreElements()) {
                    Renderable renderer = (Renderable) views.nextElement();
                    if (!renderer.isActive()) {
                        // Removal is deferred, because removing from renderers while its
                        // Enumeration is being walked would disturb the walk.
                        pendingRemoval.addElement(renderer);
                    } else if (renderer.isVisible()){
                        renderer.draw(canvas);
                    }
                }
                // Inactive entries are pruned once per pass. For example, if the second of three
                // renderers is inactive, the first and third are drawn and the list then shrinks
                // to two.
                if (!pendingRemoval.isEmpty()) {
                    views = pendingRemoval.elements();
                    while (views.hasMoreElements()) {
                        renderers.removeElement(views.nextElement());
                    }
                    pendingRemoval.removeAllElements();
                }
            } catch (final Throwable t) {
            }
        }
    }
}
