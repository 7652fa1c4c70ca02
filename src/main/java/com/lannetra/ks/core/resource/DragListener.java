/*
 * Passes drags of a view to the script's OnDrag, looked up on every drag, with the offsets as
 * script numbers. It also maps the MENU and BACK keys to codes taken from an app attribute.
 */
package com.lannetra.ks.core.resource;

import android.view.KeyEvent;

import com.lannetra.api.PlatformApp;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.PointHandler;

/**
 * Calls the view table's OnDrag(table, dx, dy); a Boolean true second result consumes the drag.
 */
public final class DragListener implements PointHandler {

    private ScriptValue table;
    private ScriptRunner runner;

    public DragListener(ScriptValue table, ScriptRunner runner) {
        this.table = table;
        this.runner = runner;
    }

    @Override
    public final boolean handle(int dx, int dy) {
        ScriptFunction fn = (ScriptFunction) table.get("OnDrag");
        if (fn != null) {
            Object[] rets = runner.call(fn, new Object[] { table, LuaState.toNumber(dx), LuaState.toNumber(dy) });
            // rets[1] is the first script result after the status; after an error it holds a
            // message, so the drag is not consumed.
            if (rets != null && rets.length > 1 && rets[1] instanceof Boolean)
                return ((Boolean) rets[1]).booleanValue();
        }
        return false;
    }

    /**
     * Maps an Android key code to the local key code: the D-pad and Enter unchanged (ViewerManager
     * maps them to game actions with Display.mapKey), MENU (82) and BACK (4) to the left and right
     * soft keys of attribute Command-keycode "L,R".
     */
    public static int mapKeyCode(int androidKeyCode) {
        if (androidKeyCode == KeyEvent.KEYCODE_MENU || androidKeyCode == KeyEvent.KEYCODE_BACK) {
            String value = PlatformApp.getAttribute("Command-keycode");
            if (value == null)
                value = "-6,-7";
            // The value must contain a comma: MENU takes the trimmed part before it and BACK the
            // part after, so " -6 , -7 " also works. With the default value, MENU gives -6 and
            // BACK gives -7.
            int comma = value.indexOf(',');
            String code = androidKeyCode == KeyEvent.KEYCODE_MENU ? value.substring(0, comma) : value.substring(comma + 1);
            return Integer.parseInt(code.trim());
        }
        return androidKeyCode;
    }
}
