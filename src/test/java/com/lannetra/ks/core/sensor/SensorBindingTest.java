/*
 * Registers a shadow accelerometer with Robolectric's SensorManager, starts a script that listens
 * to it, and pushes readings through the shadow to see which ones reach the script. The count
 * shows three things: a reading is delivered while the listener is registered, none arrives after
 * the one-argument unregister, and a reading arrives only once when the same listener is
 * registered twice.
 */
package com.lannetra.ks.core.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.game.AppTestRunner;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(AppTestRunner.class)
public class SensorBindingTest {

    @Test
    public void readingsReachTheListenerUntilItUnregisters() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The sensor must be added before start, because the script registers during onCreate and
        // registered is checked right away.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        ScriptActivity task = ScriptTestSupport.start("test/sensor.ksp",
                ScriptTestSupport.files(getClass(), "sensor_main.ks", "main.ks"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "registered"));

        // The shadow delivers the event to listeners on this thread, so count, x and z are read
        // without waiting.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 1.5f, 0f, 9.75f }).build());
        assertEquals(Double.valueOf(1), ScriptTestSupport.global(task, "count"));
        // x and z come from values[0] and values[2]; 1.5 and 9.75 are exact as floats, so the
        // Double comparison holds.
        assertEquals(Double.valueOf(1.5), ScriptTestSupport.global(task, "x"));
        assertEquals(Double.valueOf(9.75), ScriptTestSupport.global(task, "z"));

        // Sensor.unregisterListener(listener), the one-argument form
        LuaState state = ScriptTestSupport.runtime(task);
        synchronized (state) {
            // stop is a script function, called while holding the runtime's lock like every other
            // call from the test thread.
            state.call(state.getGlobals().get("stop"), null, null, null);
        }
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 2f, 0f, 0f }).build());
        // count stays at 1, so the reading of 2 reached no listener.
        assertEquals(Double.valueOf(1), ScriptTestSupport.global(task, "count"));

        // registered twice, the listener still gets each reading once
        synchronized (state) {
            state.call(state.getGlobals().get("twice"), null, null, null);
        }
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 3f, 0f, 0f }).build());
        // count goes from 1 to 2, one step for this reading, even though the listener was
        // registered twice.
        assertEquals(Double.valueOf(2), ScriptTestSupport.global(task, "count"));
    }
}
