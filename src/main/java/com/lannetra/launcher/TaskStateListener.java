/*
 * Callback given a task and its data after each state change.
 */
package com.lannetra.launcher;

public abstract interface TaskStateListener
{

	public abstract void onTaskStateChanged(Task t, TaskData d);
}
