/*
 * SensorService creates these and keys them by callback, so the same listener object can later be
 * handed back to Android to unregister.
 */
package javax.microedition.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Adapts Android sensor callbacks to a SensorCallback, one instance per callback.
 */
public final class SensorListener implements SensorEventListener {
    private SensorCallback callback;

    SensorListener(SensorCallback call) {
        this.callback = call;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        callback.onAccuracyChanged(accuracy);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Each event gets a new SensorReading that wraps the event itself.
        callback.onSensorChanged(new SensorReading(event));
    }
}
