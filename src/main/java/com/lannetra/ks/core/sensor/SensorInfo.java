package com.lannetra.ks.core.sensor;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class SensorInfo extends LibBase {
    /**
     * Each name's position is the function index used by invoke.
     */
    private static final String[] METHOD_NAMES = {
            "getName", "getVendor", "getType",
            "getVersion", "getMaximumRange", "getResolution",
            "getPower"
    };

    /**
     * Creates an sensor table.
     *
     * @param state the lua state
     * @param sensorInfo the native sensor info
     * @return table ScriptValue
     */
    public static ScriptValue create(LuaState state, javax.microedition.sensor.SensorInfo sensorInfo) {
        // This creates an unnamed table wrapping the native sensor info. SensorRegistry maps each
        // such table back to its info.
        return newTable(state, sensorInfo, METHOD_NAMES, new SensorInfo().getClass());
    }

    /**
     * Invoke the method.
     *
     * @param context the call context
     * @param i     the argument count
     * @return the pushed result, or 0
     */
    @Override
    public final int invoke(CallContext context, int i) {
        int result = 0;
        try {
            switch (getFunctionIndex()) {
                // Every getter pushes the integer 0 regardless of the wrapped info, and each
                // returns one value.
                case 0: // getName;
                    result = pushLong(context, 0);
                    break;
                case 1: // getVendor;
                    result = pushLong(context, 0);
                    break;
                case 2: // getType;
                    result = pushLong(context, 0);
                    break;
                case 3: // getVersion;
                    result = pushLong(context, 0);
                    break;
                case 4: // getMaximumRange;
                    result = pushLong(context, 0);
                    break;
                case 5: // getResolution;
                    result = pushLong(context, 0);
                    break;
                case 6: // getPower;
                    result = pushLong(context, 0);
                    break;
            }
        } catch (Exception e) {
            // Any exception is rethrown as a LuaException naming the method, and the original
            // cause is not attached.
            throw new LuaException("Error at:" + METHOD_NAMES[getFunctionIndex()]);
        }
        return result;
    }
}
