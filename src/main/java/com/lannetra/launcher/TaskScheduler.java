/*
 * Runs tasks one at a time from a queue and drives their lifecycles. The singleton starts its own
 * thread, whose run loop takes each TaskDescriptor and calls startTask under a ThreadLock.
 * startTask first stops or pauses the current task according to the new descriptor's type. It then
 * instantiates the task class by reflection and walks it through create, start and resume. Tasks
 * report each step back through the mark methods, which set the state code in TaskData and notify
 * listeners. finishTask walks a task to finished, resets its record and enqueues whatever it names
 * next, or its parent.
 */
package com.lannetra.launcher;

import com.lannetra.net.http.util.SyncQueue;
import com.lannetra.d.geom.Pair;
import com.lannetra.log.Logger;
import com.qk.b.lock.ThreadLock;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TaskScheduler implements Runnable {
	/**
	 * Transition sequences for synchronizeTaskState: stop is pause, load, destroy, finish (5, 7,
	 * 8, 9); finish skips the load; pause is 5 alone; destroy is 5, 7, 8; launch is create, start,
	 * resume (1, 2, 3).
	 */
	private byte stopStates[];
	private byte finishStates[];
	private byte pauseStates[];
	private byte destroyStates[];
	private byte launchStates[];
	private static TaskScheduler instance;
	private Task currentTask;
	private TaskDescriptor currentDescriptor;
	private ThreadLock lock;
	private SyncQueue queue;
	private TaskListenerRegistry listeners;
	private boolean running;

	static {
		Logger.getLogger("Task");
	}

	private TaskScheduler() {
		stopStates = (new byte[] { 5, 7, 8, 9 });
		finishStates = (new byte[] { 5, 8, 9 });
		pauseStates = (new byte[] { 5 });
		destroyStates = (new byte[] { 5, 7, 8 });
		launchStates = (new byte[] { 1, 2, 3 });
		lock = new ThreadLock();
		queue = new SyncQueue();
		listeners = new TaskListenerRegistry();
		running = true;
		(new Thread(this)).start();
	}

	public static TaskScheduler getInstance() {
		if (instance == null)
			instance = new TaskScheduler();
		return instance;
	}

	/**
	 * Listeners registered for task.taskId are called in order on the thread that changed the
	 * state; an id with no listeners notifies nobody.
	 */
	private void notifyListeners(Task task, TaskData taskData) {
		if (listeners == null)
			throw new IllegalStateException("current state is Null !!?");
		if (task == null)
			throw new IllegalStateException("Null Task changed state !!?");
		TaskListenerRegistry registry = listeners;
		String taskId = task.taskId;
		Vector ls;
		if (taskId != null && registry.listenersByTask != null)
			ls = (Vector) registry.listenersByTask.get(taskId);
		else
			ls = null;
		if (ls != null) {
			for (Enumeration elements = ls.elements(); elements.hasMoreElements();)
				((TaskStateListener) elements.nextElement()).onTaskStateChanged(task, taskData);
		}
	}

	/**
	 * Does nothing at states 0, 9 or 10. finishing selects finishStates instead of
	 * stopStates. If the walk is refused, actions are dropped and the task's start info is
	 * launched.
	 */
	private void applyStates(Task task, boolean finishing) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		// A task still new, already finished or failed is left alone.
		if ((taskData.state != 0) && (taskData.state != 9)
				&& (taskData.state != 10))
			if (!synchronizeTaskState(task, (finishing) ? finishStates
					: stopStates)) {
				taskData.actions = null;
				startFromConfig(task, taskData);
			} else if (finishing && task.descriptor.type != 2) {
				boolean launched = false;
				Pair starts[] = new Pair[0];
				for (int i = 0; i < starts.length; i++) {
					TaskDescriptor taskConfig = new TaskDescriptor(
							(String) starts[i].first);
					Hashtable startParams = (Hashtable) starts[i].second;
					if (startParams != null)
						for (Enumeration keys = startParams.keys(); keys
								.hasMoreElements();) {
							String key = (String) keys.nextElement();
							String val = (String) startParams.get(key);
							taskConfig.getProperties().putString(key, val);
						}

					getInstance().enqueue(taskConfig);
					launched = true;
				}

				// If nothing was enqueued above, the task's start info is launched as on a refused
				// walk.
				if (!launched)
					startFromConfig(task, taskData);
			}
	}

	/**
	 * Takes each target in order and returns false at the first refused step. After each
	 * successful step, a task flagged finished is sent to state 9 and the walk ends early,
	 * returning true whatever that last transition gives. Example: a resumed task (3) given
	 * stopStates goes to 5 by onPause, stays at 5 through onLoad, then reaches 8 by onDestroy and
	 * 9 by onFinish.
	 */
	private static boolean synchronizeTaskState(Task task, byte targetState[]) {
		for (int i = 0; i < targetState.length; i++) {
			if (!TaskStateMachine.transition(task, targetState[i]))
				return false;
			if (task.isFinished()) {
				TaskStateMachine.transition(task, (byte) 9);
				return true;
			}
		}

		return true;
	}

	/**
	 * Without start info, the task's parent descriptor, set by a type 3 launch, is enqueued. A
	 * parent of type 3 is re-queued as type 0, so starting it stops the current task without
	 * linking a parent of its own. With start info, the named task's registered data receives the
	 * parameters as strings before its descriptor is enqueued.
	 */
	private void startFromConfig(Task task, TaskData taskData) {
		Pair config = taskData.startInfo;
		if (config == null || config.first == null) {
			if (task.descriptor != null && task.descriptor.getParent() != null) {
				if (task.descriptor.getParent().type == 3)
					task.descriptor.getParent().type = 0;
				enqueue(task.descriptor.getParent());
			}
			return;
		}
		TaskDescriptor taskConfig = new TaskDescriptor((String) config.first);
		Hashtable params = (Hashtable) config.second;
		TaskData startTaskData = TaskDataRegistry.getInstance().getData(
				taskConfig.getId());
		if (params != null) {
			Enumeration keys = params.keys();
			do {
				if (!keys.hasMoreElements())
					break;
				String key = (String) keys.nextElement();
				String val = (String) params.get(key);
				startTaskData.putParam(key, val);
			} while (true);
		}
		enqueue(taskConfig);
	}

	private void stopAndForget(Task task) {
		applyStates(task, false);
		// Resetting the record lets a later launch of the same id start from state 0.
		TaskDataRegistry.getInstance().cloneData(task.taskId);
	}

	/**
	 * The Vector for an id is created with its first listener; a listener already in it is not
	 * added twice.
	 */
	public final void addListener(String taskId, TaskStateListener stateListener) {
		if (listeners != null) {
			TaskListenerRegistry registry = listeners;
			Vector ls;
			if (taskId != null && registry.listenersByTask != null) {
				ls = (Vector) registry.listenersByTask.get(taskId);
				if (ls == null) {
					ls = new Vector();
					registry.listenersByTask.put(taskId, ls);
				}
			} else
				ls = null;
			if (!ls.contains(stateListener))
				ls.addElement(stateListener);
		}
	}

	public final void removeListener(TaskStateListener stateListener) {
		if (listeners == null)
			throw new IllegalStateException(
					"removeTaskStateListener, null object is not possible.");
		listeners.removeListener(stateListener);
	}

	/**
	 * A descriptor already queued, or equal to the one run is currently starting, is ignored.
	 */
	public final void enqueue(TaskDescriptor taskConfig) {
		if (queue.contains(taskConfig))
			return;
		if (currentDescriptor != null && currentDescriptor.equals(taskConfig))
			return;
		else {
			queue.put(taskConfig);
			return;
		}
	}

	final void markCreated(Task task) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		// TaskStateMachine compares the state after onCreate with 1, so this write is what makes
		// the create step succeed.
		taskData.state = 1;
		notifyListeners(task, taskData);
	}

	public final void startTask(TaskDescriptor taskConfig)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		lock.acquire();
		try {
			if (taskConfig != null) {
				TaskData taskData = TaskDataRegistry.getInstance().getData(
						taskConfig.getId());
				if (taskData == null)
					taskData = TaskDataRegistry.getInstance()
							.getOrCreateData(taskConfig);
				// Only a descriptor not of type 2 whose data has mode 0 touches the current task.
				if (taskConfig.type != 2 && taskData.mode == 0)
					if (currentTask != null) {
						TaskData ct = TaskDataRegistry.getInstance().getData(
								currentTask.taskId);
						// A current task already at state 9 is not walked again.
						if (ct == null || ct.state != 9) {
							switch (taskConfig.type) {
							// Type 0 stops the current task and resets its record.
							case 0:
								stopAndForget(currentTask);
								break;

							case 1:
								Task task = currentTask;
								// startTask already holds the lock.
								{
									TaskData t = TaskDataRegistry
											.getInstance()
											.getData(task.taskId);
									if (t == null)
										throw new IllegalStateException(
												(new StringBuilder())
														.append("Can not find config data for task:")
														.append(task.taskId)
														.toString());
									// Type 1 pauses the current task; if the pause is refused, the
									// task is moved to state 10.
									if (!synchronizeTaskState(task,
											pauseStates))
										TaskStateMachine.transition(task,
												(byte) 10);
								}
								break;

							case 2:
								Task task1 = currentTask;
								// startTask already holds the lock.
								{
									TaskData t = TaskDataRegistry
											.getInstance().getData(
													task1.taskId);
									if (t == null)
										throw new IllegalStateException(
												(new StringBuilder())
														.append("Can not find config data for task:")
														.append(task1.taskId)
														.toString());
									if (!synchronizeTaskState(task1,
											destroyStates))
										TaskStateMachine.transition(task1,
												(byte) 10);
								}
								break;

							case 3:
								// Type 3 stops the current task and records it as parent of the
								// new one. When the new task finishes without start info,
								// startFromConfig enqueues the old task again.
								stopAndForget(currentTask);
								taskConfig.setParent(currentTask.descriptor);
								break;
							}
							currentTask = null;
						}
					} else
						currentTask = null;
				// Class.newInstance needs a no-argument constructor, and the class must extend
				// Task for the cast to pass.
				Task task = (Task) Class.forName(taskConfig.className)
						.newInstance();
				if (task.taskId == "")
					task.taskId = taskConfig.getId();
				if (taskData == null) {
					taskData = new TaskData();
					taskData.taskId = taskConfig.getId();
					taskData.className = task.getClass().getName();
					if (currentTask != null) {
						taskData.setStartInfo(currentTask.taskId, null);
						TaskData confData = TaskDataRegistry.getInstance()
								.getData(taskConfig.getId());
						taskData.actions = confData.actions;
					}
					TaskDataRegistry.getInstance().putData(taskData);
				} else if (taskData.className == null)
					throw new IllegalStateException(
							"ClassName dose not specified!");
				task.descriptor = taskConfig;
				if (TaskDataRegistry.getInstance().getData(task.taskId) == null)
					throw new IllegalStateException(
							(new StringBuilder())
									.append("Can not find config data for task:")
									.append(task.taskId).toString());
				// Create, start, resume; a refused step marks the task failed.
				if (!synchronizeTaskState(task, launchStates))
					TaskStateMachine.transition(task, (byte) 10);
				// A task with a non-zero mode runs without becoming current, so the next launch
				// does not stop it.
				if (taskData.mode == 0)
					currentTask = task;
			}
		} catch (Throwable throwable) {
			// The lock is released on both the normal and the exceptional path.
			lock.release();
			throw throwable;
		}
		lock.release();
	}

	final void markStarted(Task task) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		taskData.state = 2;
		notifyListeners(task, taskData);
	}

	final void markResumed(Task task) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		taskData.state = 3;
		notifyListeners(task, taskData);
	}

	final void markPaused(Task task) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		taskData.state = 5;
		notifyListeners(task, taskData);
	}

	final void markDestroyed(Task task) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		taskData.state = 8;
		notifyListeners(task, taskData);
	}

	final void markFinished(Task task) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		taskData.state = 9;
		notifyListeners(task, taskData);
	}

	final void markSuspended(Task task) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		taskData.state = 6;
		notifyListeners(task, taskData);
	}

	final void markFailed(Task task) {
		TaskData taskData = TaskDataRegistry.getInstance().getData(task.taskId);
		if (taskData == null)
			throw new IllegalStateException((new StringBuilder()).append(
					"Can not find config data for task:").append(task.taskId)
					.toString());
		taskData.state = 10;
		notifyListeners(task, taskData);
	}

	/**
	 * Acts only when the task has no data or has reached state 3. Example: a resumed task goes to
	 * 5, 8 and then 9. Next, unless its descriptor is type 2, the task named in its start info or
	 * its parent is enqueued, and its record is reset to state 0.
	 */
	final void finishTask(Task task) {
		if (task.getTaskData() == null || task.getTaskData().state >= 3) {
			lock.acquire();
			try {
				applyStates(task, true);
				TaskDataRegistry.getInstance().cloneData(task.taskId);
			} finally {
				lock.release();
			}
		}
	}

	/**
	 * Starts one descriptor at a time. currentDescriptor lets enqueue drop a duplicate of the one
	 * in progress, and any Throwable from startTask is swallowed so the loop continues.
	 */
	@Override
	public final void run() {
		do {
			if (!running)
				break;
			try {
				TaskDescriptor nextDesc = (TaskDescriptor) queue.take();
				if (nextDesc != null) {
					currentDescriptor = nextDesc;
					startTask(nextDesc);
					currentDescriptor = null;
				}
			} catch (Throwable throwable) {
			}
		} while (true);
	}

}
