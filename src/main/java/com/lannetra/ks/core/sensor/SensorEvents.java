package com.lannetra.ks.core.sensor;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

import javax.microedition.sensor.SensorReading;

public final class SensorEvents extends LibBase {

    /**
     * Creates an event table.
     *
     * @param reading the sensor reading
     * @param sensor  the sensor script value
     * @return the event table
     */
    public static ScriptValue createEvent(SensorReading reading, ScriptValue sensor) {
        // Each call builds a new table. SensorListener uses this only for its first reading and
        // fillEvent afterwards.
        ScriptValue event = new ScriptValue();
        event.put("values", pushFloats(reading.getValues()));
        event.put("sensor", sensor);
        event.put("accuracy", LuaState.toNumber((long) reading.getAccuracy()));
        event.put("timestamp", LuaState.toNumber(reading.getTimestamp()));
        return event;
    }

    /**
     * Fills an existing event table with sensor reading data.
     *
     * @param event   the event table to fill
     * @param reading the sensor reading
     * @param sensor  the sensor script value
     */
    public static void fillEvent(ScriptValue event, SensorReading reading, ScriptValue sensor) {
        // Sets the same four keys as createEvent, so a reused table never keeps stale fields. Keep
        // the two key sets identical.
        event.put("values", pushFloats(reading.getValues()));
        event.put("sensor", sensor);
        event.put("accuracy", LuaState.toNumber((long) reading.getAccuracy()));
        event.put("timestamp", LuaState.toNumber(reading.getTimestamp()));
    }

    /**
     * No script methods are exposed, so invoke returns no values.
     */
    @Override
    public final int invoke(CallContext context, int i) {
        return 0;
    }
}
