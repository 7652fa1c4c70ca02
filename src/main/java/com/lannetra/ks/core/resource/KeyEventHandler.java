/*
 * Filters key input for a script widget: every key looks onKey up in the widget's table, wraps the
 * input with KeyEventBinding.create and calls the function through the runner.
 */
package com.lannetra.ks.core.resource;

import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.ks.core.bridge.KeyEventBinding;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

/**
 * Calls the widget table's onKey(table, keyEvent); a Boolean true second result consumes the key.
 */
public final class KeyEventHandler implements EntityFilter {

    private LuaState vm;
    private ScriptValue table;
    private ScriptRunner runner;

    public KeyEventHandler(LuaState vm, ScriptValue table, ScriptRunner runner) {
        this.vm = vm;
        this.table = table;
        this.runner = runner;
    }

    @Override
    public final boolean accept(Entity input) {
        ScriptFunction fn = (ScriptFunction) table.get("onKey");
        if (fn != null) {
            Object[] rets = runner.call(fn, new Object[] { table, KeyEventBinding.create(vm, input) });
            // rets[0] is the call status and only a Boolean first script result decides, so a
            // failed call or a missing onKey leaves the key unconsumed.
            if (rets != null && rets.length > 1 && rets[1] instanceof Boolean)
                return ((Boolean) rets[1]).booleanValue();
        }
        return false;
    }
}
