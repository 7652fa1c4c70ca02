/*
 * Registers three empty Task subclasses under their own ids, each with a Recorder listener, and
 * drives TaskScheduler with enqueue calls. The sequence checks that a start reaches running (3),
 * an overlay start pauses the running task (5), and a subexclusive start stops the current task
 * (9) while keeping it as parent. It then checks that finishing the child starts the parent again
 * as a new instance. Listener calls arrive from scheduler threads, so every step waits on the
 * recorded changes instead of on timing.
 */
package com.lannetra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.api.TestPlatform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TaskSchedulerTest {

    public static final class TaskA extends Task {
    }

    public static final class TaskB extends Task {
    }

    public static final class TaskC extends Task {
    }

    /** Every state change of one task id: the task instance and the new state. */
    private static final class Recorder implements TaskStateListener {
        /**
         * Each element is {task, state byte}. The copy-on-write list lets waitFor iterate while
         * listener calls add to it from another thread.
         */
        final List<Object[]> changes = new CopyOnWriteArrayList<>();

        public void onTaskStateChanged(Task task, TaskData data) {
            changes.add(new Object[] { task, data.getState() });
        }

        /**
         * Returns the task of the occurrence-th change to state, counted in arrival order. For
         * example, waitFor(3, 2) skips the first running change and returns the second. It rescans
         * every 20 ms and throws AssertionError after 10 s.
         */
        Task waitFor(int state, int occurrence) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                int seen = 0;
                for (Object[] c : changes)
                    if (((Byte) c[1]) == state && ++seen == occurrence)
                        return (Task) c[0];
                Thread.sleep(20);
            }
            throw new AssertionError("state " + state + " not reached, changes: " + changes.size());
        }
    }

    /**
     * Stores a TaskData naming the class, which the scheduler instantiates when the id is
     * enqueued. The Recorder is attached before any start, so no change is missed.
     */
    private static Recorder register(String id, Class<? extends Task> type) {
        TaskData data = new TaskData();
        data.setTaskId(id);
        data.setClassName(type.getName());
        TaskDataRegistry.getInstance().putData(data);
        Recorder recorder = new Recorder();
        TaskScheduler.getInstance().addListener(id, recorder);
        return recorder;
    }

    @Test
    public void startPauseFinishAndParentReEnqueue() throws Exception {
        TestPlatform.init();
        Recorder a = register("ts-a", TaskA.class);
        Recorder b = register("ts-b", TaskB.class);
        Recorder c = register("ts-c", TaskC.class);
        TaskScheduler scheduler = TaskScheduler.getInstance();

        // start: the registered class is created and walked to running (3)
        scheduler.enqueue(new TaskDescriptor("ts-a"));
        assertTrue(a.waitFor(3, 1) instanceof TaskA);

        // an overlay start pauses the running task (5)
        scheduler.enqueue(new TaskDescriptor("ts-b", TaskB.class, (byte) 1));
        // waitFor scans every recorded change, so it does not matter whether b's running or a's
        // pause arrived first.
        b.waitFor(3, 1);
        a.waitFor(5, 1);

        // a subexclusive start stops the current task and keeps it as parent
        scheduler.enqueue(new TaskDescriptor("ts-c", TaskC.class, (byte) 3));
        // Keeps the stopped ts-b instance so it can be compared with the one the restart creates.
        Task first = b.waitFor(9, 1);
        Task child = c.waitFor(3, 1);

        // finish: the child ends (9) and its parent is started again
        child.finish();
        c.waitFor(9, 1);
        // This is the second running change for ts-b: the parent started again after the child
        // finished.
        Task again = b.waitFor(3, 2);
        // The restarted parent is a new Task object that carries the same taskId.
        assertNotSame(first, again);
        assertEquals("ts-b", again.taskId);
    }
}
