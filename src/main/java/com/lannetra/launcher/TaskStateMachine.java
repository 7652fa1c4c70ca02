/*
 * Performs one lifecycle step. From the state code in the task's TaskData toward a target, it
 * calls the matching Task hook and succeeds only if the hook left the data at the target, since
 * the hooks record states through the scheduler. Reaching the current state succeeds at once,
 * state 9 accepts any target, and any exception, including missing data, counts as refused.
 * Accepted moves are 0 to 1; 1 to 2; 2 to 3, 8 or 9; 3 to 5; 5 to 3, 7, 8 or 9; and 8 to 6 or 9.
 * From 10, every target returns true, with onFinish run for 9.
 */
package com.lannetra.launcher;

import com.lannetra.log.Logger;

public final class TaskStateMachine {
	static {
		Logger.getLogger("Task");
	}

	public static boolean transition(Task task, byte targetState) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		try {
			if (taskData.state == targetState) {
				return true;
			}
			switch (taskData.state) {
			case 0:
				// Target 10 runs onError and reports false after onError has set state 10.
				if (targetState == 10) {
					task.onError();
					return false;
				}
				if (targetState == 1) {
					task.onCreate(taskData.actions);
					// The action map is handed to onCreate once and then dropped.
					taskData.actions = null;
					if (taskData.state == 1)
						return true;
				}
				break;

			case 1:
				if (targetState == 10) {
					task.onError();
					return false;
				}
				if (targetState == 2) {
					task.onStart();
					if (taskData.state == 2)
						return true;
				}
				break;

			case 2:
				if (targetState == 10) {
					task.onError();
					return false;
				}
				if (targetState == 3) {
					task.onResume();
					if (taskData.state == 3)
						return true;
				}
				if (targetState == 8) {
					task.onDestroy();
					if (taskData.state == 8)
						return true;
				}
				if (targetState == 9) {
					task.onFinish();
					if (taskData.state == 9)
						return true;
				}
				break;

			case 3:
				if (targetState == 10) {
					task.onError();
					return false;
				}
				if (targetState == 5) {
					task.onPause();
					if (taskData.state == 5)
						return true;
				}
				break;

			case 5:
				if (targetState == 10) {
					task.onError();
					return false;
				}
				if (targetState == 3) {
					task.onResume();
					if (taskData.state == 3)
						return true;
				}
				if (targetState == 7) {
					// onLoad always gets a map to fill, and an empty result is stored back as
					// null.
					if (taskData.actions == null)
						taskData.actions = new PropertyMap();
					task.onLoad(taskData.actions);
					if (taskData.actions.size() == 0)
						taskData.actions = null;
					// loading keeps the task in state 5
					if (taskData.state == 5)
						return true;
				}
				if (targetState == 8) {
					task.onDestroy();
					if (taskData.state == 8)
						return true;
				}
				if (targetState == 9) {
					task.onFinish();
					if (taskData.state == 9)
						return true;
				}
				break;

			case 6:
				if (targetState == 10) {
					task.onError();
					return false;
				}
				if (targetState == 6) {
					task.onSuspend();
					if (taskData.state == 6)
						return true;
				}
				break;

			case 8:
				if (targetState == 10) {
					task.onError();
					return false;
				}
				if (targetState == 6) {
					task.onSuspend();
					if (taskData.state == 6)
						return true;
				}
				if (targetState == 9) {
					task.onFinish();
					if (taskData.state == 9)
						return true;
				}
				break;

			case 9:
				return true;

			case 10:
				if (targetState == 9)
					task.onFinish();
				return true;
			}
		} catch (Throwable throwable) {
			// a failing callback counts as a refused transition
		}
		return false;
	}
}
