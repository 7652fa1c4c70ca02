package com.lannetra.ks.core.sensor;

import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

import javax.microedition.sensor.SensorCallback;
import javax.microedition.sensor.SensorReading;

/**
 * Forwards native sensor callbacks to the handler functions of a script listener table.
 */
final class SensorListener implements SensorCallback {

    private ScriptValue event;
    private LuaState state;
    private ScriptValue listener;
    private ScriptValue sensor;

    /**
     * Constructs a sensor listener.
     *
     * @param luaState the lua state
     * @param listener the listener table
     * @param sensor the sensor table
     */
    SensorListener(LuaState luaState, ScriptValue listener, ScriptValue sensor) {
        this.state = luaState;
        this.listener = listener;
        this.sensor = sensor;
    }

    /**
     * Forwards an accuracy change to the listener's onAccuracyChanged handler.
     *
     * @param accuracy the new accuracy
     */
    @Override
    public final void onAccuracyChanged(int accuracy) {
        // Locks the shared LuaState so this script call does not overlap others that synchronize
        // on the same state.
        synchronized (state) {
            // The handler is looked up on every call, so a script may replace it after
            // registration.
            ScriptFunction handler = (ScriptFunction) listener.get("onAccuracyChanged");
            // The listener is passed first and the accuracy second; the array has a trailing null
            // slot.
            Object[] params = {listener, LuaState.toNumber((long) accuracy), null};
            state.call(handler, params);
        }
    }

    /**
     * Forwards a sensor reading to the listener's onSensorChanged handler,
     * reusing one event table.
     *
     * @param reading the sensor reading
     */
    @Override
    public final void onSensorChanged(SensorReading reading) {
        synchronized (state) {
            ScriptFunction handler = (ScriptFunction) listener.get("onSensorChanged");
            // One event table is reused per listener, so a handler that keeps it will see it
            // overwritten by the next reading.
            if (this.event == null) {
                this.event = SensorEvents.createEvent(reading, sensor);
            } else {
                SensorEvents.fillEvent(event, reading, sensor);
            }
            Object[] params = {listener, event, null};
            state.call(handler, params);
        }
    }
}
