/*
 * Receives accuracy changes and readings that SensorListener forwards from Android sensors.
 */
package javax.microedition.sensor;

public interface SensorCallback {
	public void onAccuracyChanged(int accuracy);

	public void onSensorChanged(SensorReading reading);
}
