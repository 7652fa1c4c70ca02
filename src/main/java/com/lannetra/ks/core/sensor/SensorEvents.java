package com.lannetra.ks.core.sensor;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.LuaTable;
import com.lannetra.ks.core.vm.ScriptValue;

public final class SensorEvents extends LibBase {

    /**
     * Creates an event table.
     *
     * @param reading the sensor reading
     * @param sensor  the sensor script value
     * @return the event table
     */
    public static ScriptValue createEvent(javax.microedition.b.b reading, ScriptValue sensor) {
        // Each call builds a new table. SensorListener uses this only for its first reading and
        // fillEvent afterwards.
        ScriptValue event = new LuaTable();
        event.set("values", pushFloats(reading.a()));
        event.set("sensor", sensor);
        event.set("accuracy", LuaState.valueOf((long) reading.b()));
        event.set("timestamp", LuaState.valueOf(reading.c()));
        return event;
    }

    /**
     * Fills an existing event table with sensor reading data.
     *
     * @param event   the event table to fill
     * @param reading the sensor reading
     * @param sensor  the sensor script value
     */
    public static void fillEvent(ScriptValue event, javax.microedition.b.b reading, ScriptValue sensor) {
        // Sets the same four keys as createEvent, so a reused table never keeps stale fields. Keep
        // the two key sets identical.
        event.set("values", pushFloats(reading.a()));
        event.set("sensor", sensor);
        event.set("accuracy", LuaState.valueOf((long) reading.b()));
        event.set("timestamp", LuaState.valueOf(reading.c()));
    }

    /**
     * No script methods are exposed, so invoke returns no values.
     */
    @Override
    public final int invoke(CallContext context, int i) {
        return 0;
    }
}
