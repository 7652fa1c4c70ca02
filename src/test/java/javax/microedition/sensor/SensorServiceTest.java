/*
 * Checks, with Robolectric's shadow SensorManager, that one unregister call removes a callback
 * registered on two sensors.
 */
package javax.microedition.sensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import com.game.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SensorServiceTest {

	@Test
	public void unregisterStopsACallbackOnEverySensor() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Adds one accelerometer and one gyroscope, so getSensors can return an entry of each
		// type.
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		SensorService service = SensorService.getInstance();
		SensorCallback callback = new SensorCallback() {
			public void onAccuracyChanged(int accuracy) {
			}

			public void onSensorChanged(SensorReading reading) {
			}
		};
		service.register(callback, (SensorInfo) service.getSensors(Sensor.TYPE_ACCELEROMETER).get(0), 0);
		// The same callback on both sensors, so unregister must drop the listeners for both and
		// leave the shadow's list empty.
		service.register(callback, (SensorInfo) service.getSensors(Sensor.TYPE_GYROSCOPE).get(0), 0);
		service.unregister(callback);
		assertTrue(shadowOf(manager).getListeners().isEmpty());
	}
}
