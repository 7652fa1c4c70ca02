package com.lannetra.ks.core.sensor;

import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.log.OrderedHashMap;

import javax.microedition.sensor.SensorCallback;
import javax.microedition.sensor.SensorService;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * A process-wide singleton. handleMap maps sensor script tables to native sensor info, and
 * listeners maps listener tables to their registered callbacks.
 */
public final class SensorRegistry {

    private static SensorRegistry INSTANCE;

    private OrderedHashMap handleMap = new OrderedHashMap((byte) 0);
    private Hashtable listeners = new Hashtable();


    /**
     * Constructs Empty.
     */
    private SensorRegistry() {
        // empty
    }

    /**
     * Returns instance of SensorRegistry.
     *
     * @return instance of SensorRegistry
     */
    static synchronized SensorRegistry getInstance() {
        // Created lazily; synchronized so concurrent first calls share one instance.
        if (INSTANCE == null) {
            INSTANCE = new SensorRegistry();
        }
        return INSTANCE;
    }

    /**
     * Resets the registry instance. Unregisters all active listener.
     */
    public static synchronized void reset() {
        if (INSTANCE != null) {
            // Every stored callback is handed to the native manager before the instance is
            // dropped, so the next getInstance starts with empty maps.
            Collection callbacks = INSTANCE.listeners.values();
            for (Iterator iterator = callbacks.iterator(); iterator.hasNext();) {
                SensorCallback callback = (SensorCallback) iterator.next();
		SensorService.getInstance().unregister(callback);
            }
            INSTANCE = null;
        }
    }

    /**
     * Lists all sensors.
     *
     * @param context    the call context
     * @param sensorType the sensor type
     * @return sensors
     */
    public final ScriptValue listSensors(CallContext context, int sensorType) {
        LuaState state = context.state;
        List sensors = SensorService.getInstance().getSensors(sensorType);
        ScriptValue array = new ScriptValue();
        int i = 1;
        for (Iterator iterator = sensors.iterator(); iterator.hasNext();) {
            javax.microedition.sensor.SensorInfo info = (javax.microedition.sensor.SensorInfo) iterator.next();
            // The reverse lookup reuses the table already built for this info, so a table from an
            // earlier listing still finds its info.
            ScriptValue instance = (ScriptValue) handleMap.findKey(info);
            if (instance == null) {
                instance = SensorInfo.create(state, info);
            }
            // Script arrays start at index 1.
            array.put(LuaState.toNumber((long) i++), instance);
            handleMap.put(instance, info);
        }
        return array;
    }

    /**
     * Unregister the specified listener.
     *
     * @param listener the listener
     */
    public final void unregisterListener(ScriptValue listener) {
        // The entry is removed first, so a second call for the same listener finds nothing and
        // does nothing.
        SensorCallback callback = (SensorCallback) listeners.remove(listener);
        if (callback != null) {
	    SensorService.getInstance().unregister(callback);
        }
    }

     /**
     * Unregisters the specified listener from the given sensor.
     *
     * @param listener the listener
     * @param sensor the Sensor;
     */
    public final void unregisterListener(ScriptValue listener, ScriptValue sensor) {
        // The listener entry is removed even when the sensor table is unknown; in that case no
        // native call is made.
        SensorCallback callback = (SensorCallback) listeners.remove(listener);
        javax.microedition.sensor.SensorInfo sensorInfo = (javax.microedition.sensor.SensorInfo) handleMap.get(sensor);
	if( (callback != null) && (sensorInfo!=null)){
           SensorService.getInstance().unregisterFor(callback, sensorInfo);
        }
    }

    /**
     * Registers sensor listener.
     *
     * @param state    the lua state
     * @param listener the listener
     * @param info     the sensor info
     * @param delay    the delay value, one of SENSOR_DELAY_*
     * @return <code>true</code> when listener could be registered, <code>false</code> otherwise
     */
    public final boolean registerListener(LuaState state, ScriptValue listener,
                                          ScriptValue info, int delay) {
        // The sensor table is looked up in handleMap, so it must come from listSensors; otherwise
        // sensorInfo is null.
        SensorListener callback = new SensorListener(state, listener, info);
        javax.microedition.sensor.SensorInfo sensorInfo = (javax.microedition.sensor.SensorInfo) handleMap.get(info);
        // Stored before the native call. It replaces any earlier callback for the same listener
        // table, which is unregistered so it stops firing.
        SensorCallback old = (SensorCallback) listeners.put(listener, callback);
        if (old != null) {
            SensorService.getInstance().unregister(old);
        }
        return SensorService.getInstance().register(callback, sensorInfo, delay);
    }
}
