/*
 * A lazily created singleton around Android's SensorManager lists sensors by type and registers
 * callbacks. Each callback maps to one SensorListener, so a callback registered on several sensors
 * shares one listener and one call unregisters it everywhere.
 */
package javax.microedition.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.game.LannetraApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SensorService {
	private static SensorService instance = null;

	private SensorManager sensorManager;
	private HashMap listeners;

	private SensorService() {
		this.sensorManager = ((SensorManager) LannetraApp.getInstance().getSystemService(Context.SENSOR_SERVICE));
		
		listeners = new HashMap(127);
	}

	public static SensorService getInstance() {
		if (instance == null) {
			instance = new SensorService();
		}
		return instance;
	}

	/**
	 * Wraps each Android Sensor of the given type in a SensorInfo, keeping the manager's order.
	 */
	public final List getSensors(int type) {
		List sensors = this.sensorManager.getSensorList(type);
		List infos = new ArrayList();
		for (Sensor sensor : (List<Sensor>)sensors) {
			infos.add(new SensorInfo(sensor));
		}
		return infos;
	}

	public final void unregister(SensorCallback call) {
		SensorListener sl = (SensorListener)listeners.remove(call);
		if (sl != null) {
			this.sensorManager.unregisterListener(sl);
		}
	}
	
	public final void unregisterFor(SensorCallback call, SensorInfo info) {
		// The callback's entry is removed whatever info is; the Android listener is unregistered
		// from that one sensor only when both are present.
		SensorListener sl = (SensorListener)listeners.remove(call);
		if (sl != null && info != null) {
			this.sensorManager.unregisterListener(sl, info.sensor);
		}
	}

	public final boolean register(SensorCallback call, SensorInfo info, int rate) {
		// Reuses the callback's existing listener, so registering it for a second sensor keeps one
		// adapter; for a known callback the put changes nothing.
		SensorListener sl = listeners.containsKey(call) ? (SensorListener)listeners.get(call) : new SensorListener(call);
		listeners.put(call, sl);
		// Returns SensorManager's result; the mapping is kept even when that result is false.
		return this.sensorManager.registerListener(sl,
				info.sensor,
				rate);
	}
}
