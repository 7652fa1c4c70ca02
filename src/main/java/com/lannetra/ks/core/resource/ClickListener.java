/*
 * Turns a view click into a call of the script's OnClick, looked up in the view's table on every
 * click, so the script may replace it.
 */
package com.lannetra.ks.core.resource;

import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.ActionHandler;
import com.lannetra.ui.widget.BaseView2;

/**
 * Calls the view table's OnClick(table); a Boolean true second result consumes the click.
 */
public final class ClickListener implements ActionHandler {

    private ScriptValue table;
    private ScriptRunner runner;

    public ClickListener(ScriptValue table, ScriptRunner runner) {
        this.table = table;
        this.runner = runner;
    }

    @Override
    public final boolean perform(BaseView2 view) {
        ScriptFunction fn = (ScriptFunction) table.get("OnClick");
        if (fn != null) {
            Object[] rets = runner.call(fn, new Object[] { table });
            // rets[0] is the call status, so rets[1] is the first script result; after an error it
            // holds a message and the click is not consumed.
            if (rets != null && rets.length > 1 && rets[1] instanceof Boolean)
                return ((Boolean) rets[1]).booleanValue();
        }
        return false;
    }
}
