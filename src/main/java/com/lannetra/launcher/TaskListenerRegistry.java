/*
 * Maps a task id to a Vector of TaskStateListener; TaskScheduler adds to and reads listenersByTask
 * directly.
 */
package com.lannetra.launcher;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TaskListenerRegistry {
	public Hashtable listenersByTask;

	public TaskListenerRegistry() {
		listenersByTask = new Hashtable();
	}

	public final void removeListener(TaskStateListener listener) {
		if (listener != null) {
			// Keys whose lists end up empty are collected and removed after the walk, so the table
			// is not changed while its keys are enumerated.
			Vector emptyKeys = new Vector();
			for (Enumeration keys = listenersByTask.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				Vector listenerList = (Vector) listenersByTask.get(key);
				if (listenerList != null) {
					if (listenerList.contains(listener))
						listenerList.removeElement(listener);
					if (listenerList.isEmpty())
						emptyKeys.addElement(key);
				}
			}

			for (Enumeration keys = emptyKeys.elements(); keys.hasMoreElements(); listenersByTask
					.remove(keys.nextElement()))
				;
		}
	}

}
