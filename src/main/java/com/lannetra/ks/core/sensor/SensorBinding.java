/*
 * Gives scripts a "Sensor" table for listing device sensors and attaching Lua listener tables to
 * them. create copies the type and delay constants into that table as number fields. invoke
 * forwards getSensorList, registerListener and unregisterListener to the shared SensorRegistry,
 * which maps sensor tables back to native sensor info. Any Exception thrown while handling a call
 * is rethrown as a LuaException naming the method.
 */
package com.lannetra.ks.core.sensor;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class SensorBinding extends LibBase {
    private static final String[] METHOD_NAMES = {
            "getSensorList",
            "registerListener", "unregisterListener"
    };


    /**
     * The TYPE and SENSOR_DELAY groups overlap, since both use 1 to 3. A value's meaning therefore
     * depends on which argument it is passed as.
     */
    private static final Object[][] SENSOR_CONSTANTS = {
            {"TYPE_ACCELEROMETER", Double.valueOf(1)},
            {"TYPE_MAGNETIC_FIELD", Double.valueOf(2)},
            {"TYPE_ORIENTATION", Double.valueOf(3)},
            {"TYPE_GYROSCOPE", Double.valueOf(4)},
            {"TYPE_LIGHT", Double.valueOf(5)},
            {"TYPE_PRESSURE", Double.valueOf(6)},
            {"TYPE_TEMPERATURE", Double.valueOf(7)},
            {"TYPE_PROXIMITY", Double.valueOf(8)},
            {"TYPE_ALL", Double.valueOf(-1)},
            {"SENSOR_DELAY_FASTEST", Double.valueOf(0)},
            {"SENSOR_DELAY_GAME", Double.valueOf(1)},
            {"SENSOR_DELAY_UI", Double.valueOf(2)},
            {"SENSOR_DELAY_NORMAL", Double.valueOf(3)},
    };

    /**
     * Creates the Sensor.
     *
     * @param state the lua state
     * @return the sensor table created
     */
    public static ScriptValue create(LuaState state) {
        ScriptValue s = newNamedStringTable(state, "Sensor", METHOD_NAMES, new SensorBinding().getClass());
        for (int i = 0; i < SENSOR_CONSTANTS.length; i++) {
            // Each row is a name and value pair, so scripts read, for example, Sensor.TYPE_LIGHT
            // as 5.
            s.put(SENSOR_CONSTANTS[i][0], SENSOR_CONSTANTS[i][1]);
        }
        return s;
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
                case 0: // getSensorList;
                    // The type is read without an argument-count check, and TYPE_ALL (-1) is
                    // passed through to SensorService unchanged.
                    int type = getInt(context, 0);
                    result = pushObject(context, SensorRegistry.getInstance().listSensors(context, type));
                    break;
                case 1: // registerListener;
                    // Arguments beyond the third are ignored.
                    checkArgument(i >= 3, "Number of Arguments Error.");
                    ScriptValue listener = getTable(context, 0);
                    ScriptValue sensor = getTable(context, 1);
                    int delay = getInt(context, 2);
                    // A null listener returns false without touching the registry; the sensor
                    // table is not checked here.
                    if (listener != null){
                        result = pushBoolean(context, SensorRegistry.getInstance().registerListener(context.state, listener, sensor, delay));
                    } else{
                        result = pushBoolean(context, false);
                    }
                    break;
                case 2: // unregisterListener;
                    // Two arguments (listener and sensor tables) unregister the listener from that
                    // sensor, and one (the listener) from every sensor. Any other count does
                    // nothing but still returns 0.
                    switch(i) {
                        case 2: // unregisterListener(listener, sensor);
                            ScriptValue listener2 = getTable(context, 0);
                            ScriptValue sensor2 = getTable(context, 1);
			    SensorRegistry.getInstance().unregisterListener(listener2, sensor2);
			    break;
                        case 1: // unregisterListener(listener)
                            ScriptValue listener3 = getTable(context, 0);
			    SensorRegistry.getInstance().unregisterListener(listener3);
			    break;
		    }
                    // Pushes 0 whatever happened, so scripts cannot tell whether anything was
                    // removed.
                    result = pushLong(context, 0);
                    break;
            }
        } catch (Exception e) {
            // The caught exception's own type and message are dropped; only the method name
            // reaches the script.
            throw new LuaException("Error at:" + METHOD_NAMES[getFunctionIndex()]);
        }
        return result;
    }
}
