/*
 * Lets a view's script paint it: OnDraw is looked up on every paint and called with the table and
 * the runtime's shared graphics value.
 */
package com.lannetra.ks.core.resource;

import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.DrawHandler;

import javax.microedition.graphics.Graphics;

/**
 * Calls the view table's OnDraw(table, graphics); a Boolean true second result replaces the
 * default painting.
 */
public final class DrawListener implements DrawHandler {

    private LuaState vm;
    private ScriptValue table;
    private ScriptRunner runner;

    public DrawListener(LuaState vm, ScriptValue table, ScriptRunner runner) {
        this.vm = vm;
        this.table = table;
        this.runner = runner;
    }

    @Override
    public final boolean onDraw(Graphics g) {
        ScriptFunction fn = (ScriptFunction) table.get("OnDraw");
        if (fn != null) {
            // The shared graphics value draws through graphicsContext, and the same value serves
            // every view, so it is pointed at this paint's Graphics before each call.
            vm.graphicsContext.setGraphics(g);
            Object[] rets = runner.call(fn, new Object[] { table, vm.graphicsValue });
            // After an error the result holds a message rather than a Boolean, so the default
            // painting still runs.
            if (rets != null && rets.length > 1 && rets[1] instanceof Boolean)
                return ((Boolean) rets[1]).booleanValue();
        }
        return false;
    }
}
