/*
 * Gives scripts a table of visibility, liveness and data functions over a native sprite object,
 * dispatched by position in methodNames. isAlive and setAlive map onto the object's active flag.
 * setData, addData and removeData pass the whole call context so the object reads its own
 * arguments.
 */
package com.lannetra.ks.core.render;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class SpriteLib extends LibBase {
    private static String[] methodNames;

    /**
     * Calling a static method triggers class initialisation, so methodNames is filled before this
     * runs.
     */
    public static ScriptValue createSprite(LuaState state, Object control) {
        return newTable(state, control, methodNames, new SpriteLib().getClass());
    }

    static {
        // Array positions are the indices dispatched in invoke, so reordering names changes which
        // case runs for a script call.
        methodNames = new String[7];
        methodNames[0] = "isVisible";
        methodNames[1] = "setVisible";
        methodNames[2] = "isAlive";
        methodNames[3] = "setAlive";
        methodNames[4] = "setData";
        methodNames[5] = "addData";
        methodNames[6] = "removeData";
    }

    @Override
    public final int invoke(CallContext context, int nArgs) {
        int i = 0;
        switch(getFunctionIndex()) {
        // Getters cast the instance to Renderable and setters cast it to Controllable, so the
        // native object must implement both.
        case 0:
            i = pushBoolean(context, ((Renderable) getNativeInstance()).isVisible());
            break;
        // Setters leave i at 0, so they return no values to the script.
        case 1:
            ((Controllable) getNativeInstance()).setVisible(getBoolean(context, 0));
            break;
        case 2:
            i = pushBoolean(context, ((Renderable) getNativeInstance()).isActive());
            break;
        case 3:
            ((Controllable) getNativeInstance()).setActive(getBoolean(context, 0));
            break;
        case 4: {
            Controllable control = (Controllable) getNativeInstance();
            // At least one argument is required; apply decides how many to read from the context.
            checkArgument(nArgs > 0, "Number of Arguments Error.");
            control.apply(context);
            break;
        }

        case 5: {
            Controllable control = (Controllable) getNativeInstance();
            checkArgument(nArgs > 0, "Number of Arguments Error.");
            // Only addData also passes the argument count.
            control.applyCommand(context, nArgs);
            break;
        }

        case 6: {
            Controllable control = (Controllable) getNativeInstance();
            checkArgument(nArgs > 0, "Number of Arguments Error.");
            control.remove(context);
            break;
        }
        }
        return i;
    }
}
