/*
 * Wraps an Android Sensor so SensorService can register listeners on it.
 */
package javax.microedition.sensor;

import android.hardware.Sensor;

public final class SensorInfo {
	Sensor sensor;
	
	SensorInfo(Sensor sensor) {
		super();
		this.sensor = sensor;
	}
}
