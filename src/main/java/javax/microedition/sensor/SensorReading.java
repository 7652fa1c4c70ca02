/*
 * Read-only view of one Android SensorEvent; the getters return the event's fields directly, so
 * the values array is the event's own.
 */
package javax.microedition.sensor;

import android.hardware.SensorEvent;

public final class SensorReading {
	private SensorEvent event;
	
	SensorReading(SensorEvent event) {
		super();
		this.event = event;
	}

	public final float[] getValues() {
		return event.values;
	}
	
	public final int getAccuracy() {
		return event.accuracy;
	}
	
	public final long getTimestamp() {
		return event.timestamp;
	}
}
