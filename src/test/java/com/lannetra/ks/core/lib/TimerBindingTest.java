/*
 * Starts a timer script and waits, turning the main looper, until its repeating timer has ticked
 * three times, then checks that no fourth tick comes and that the one-shot timer fired once.
 */
package com.lannetra.ks.core.lib;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TimerBindingTest {

    @Test
    public void timersFireRepeatAndCancel() throws Exception {
        final ScriptActivity task = ScriptTestSupport.start("test/timer.ksp",
                ScriptTestSupport.files(getClass(), "timer_main.ks", "main.ks"));
        // Timers fire asynchronously, so the count is polled for up to 5000 ms instead of being
        // read right after start.
        ScriptTestSupport.await(() -> Double.valueOf(3).equals(ScriptTestSupport.global(task, "ticks")), 5000);
        // tick cancelled itself on its third run, so no fourth run follows.
        Thread.sleep(200);
        assertEquals(Double.valueOf(3), ScriptTestSupport.global(task, "ticks"));
        assertEquals(Double.valueOf(1), ScriptTestSupport.global(task, "once"));
    }
}
