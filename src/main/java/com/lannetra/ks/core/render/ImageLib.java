/*
 * Adds three functions to the inherited canvas bindings that create placements, sprite lists and
 * drifting sprites on a RenderFactory. The factory methods build a RenderFactory for the state's
 * scene and wrap it in a table whose function list is the inherited names plus the new ones. They
 * store that table on the factory with setVmObject. invoke handles the new indices and passes the
 * rest to the inherited invoke.
 */
package com.lannetra.ks.core.render;

import com.lannetra.ks.core.bridge.CanvasBinding;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class ImageLib extends CanvasBinding {
    /**
     * Reads the inherited methodNames, which the superclass's static initialisation has set before
     * this class's runs.
     */
    private static final String[] functionNames = new String[methodNames.length + 3];

    static {
        // Order matters because each position becomes a function index in invoke. The case labels 13
        // to 15 assume the inherited list holds exactly 13 names; if that list changes length,
        // these cases shift.
        String[] newmethods = { "addImage", "addImageList", "addMoveImage"  };
        System.arraycopy(methodNames, 0, functionNames, 0, methodNames.length);
        System.arraycopy(newmethods, 0, functionNames, methodNames.length, newmethods.length);
    }

    public static ScriptValue newCanvas(LuaState state, int width, int height) {
        RenderFactory ans = new RenderFactory(state, state.scene, width, height);
        ScriptValue wrapper = newTable(state, ans, functionNames, new ImageLib().getClass());
        // The factory is linked to its wrapper table before the table is returned to the script.
        ans.setVmObject(wrapper);
        return wrapper;
    }

    /**
     * Like newCanvas, but also passes an origin x1, y1 to the factory.
     */
    public static ScriptValue newCanvasWithBounds(LuaState state, int x1, int y1, int width, int height) {
        RenderFactory ans = new RenderFactory(state, state.scene, x1, y1, width, height);
        ScriptValue wrapper = newTable(state, ans, functionNames, new ImageLib().getClass());
        ans.setVmObject(wrapper);
        return wrapper;
    }

    @Override
    public final int invoke(CallContext context, int nArgs) {
        int i;
        switch(getFunctionIndex()) {
        // Methods appended to the inherited method list.
        case 13: {
            RenderFactory control = (RenderFactory) getNativeInstance();
            checkArgument(nArgs == 3, "Number of Arguments Error.");
            // Arguments in order: a table, x and y.
            ScriptValue list = getTable(context, 0);
            int x = getInt(context, 1);
            int y = getInt(context, 2);
            i = pushObject(context, control.createPlacement(context.state, list, x, y));
            break;
        }

        case 14: {
            RenderFactory control = (RenderFactory) getNativeInstance();
            checkArgument(nArgs == 2, "Number of Arguments Error.");
            ScriptValue image = getTable(context, 0);
            ScriptValue clip = getTable(context, 1);
            i = pushObject(context, control.createSpriteList(context.state, image, clip));
            break;
        }

        case 15: {
            RenderFactory control = (RenderFactory) getNativeInstance();
            checkArgument(nArgs == 6, "Number of Arguments Error.");
            // Expects six arguments in order: image, x, y, width, height and speed.
            ScriptValue image = getTable(context, 0);
            int x = getInt(context, 1);
            int y = getInt(context, 2);
            int width = getInt(context, 3);
            int height = getInt(context, 4);
            double speed = getDouble(context, 5);
            i = pushObject(context, control.createDriftSprite(context.state, image, x, y, speed));
            break;
        }

        default:
            // Every index below 13 or above 15 goes to the inherited bindings.
            i = super.invoke(context, nArgs);
        }
        return i;
    }
}
