/*
 * Exercises the script sys library through full ScriptActivity runs: running a file in another
 * runtime, receiving dispatched and posted events, starting another task with parameters, sending
 * an SMS and freeing tables. Results come back in three ways: as main-script globals, as platform
 * params set from the other runtime, or through ExecTarget's static field. The asynchronous cases
 * poll with ScriptTestSupport.await. Calls into the runtime from the test thread hold the
 * LuaState's lock, the same lock global takes.
 */
package com.lannetra.ks.core.luabind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsManager;

import com.game.AppTestRunner;
import com.lannetra.api.PlatformApp;
import com.lannetra.ks.core.resource.AsyncDispatcher;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;
import com.lannetra.launcher.PropertyMap;
import com.lannetra.launcher.Task;
import com.lannetra.net.event.NamedVector;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(AppTestRunner.class)
public class SysLibraryTest {

    /** The task sys.execTask starts; it keeps the parameter it was handed. */
    public static class ExecTarget extends Task {
        /**
         * Static because the scheduler, not the test, creates the task instance, and volatile
         * because onCreate may set it on a different thread from the one polling it. The test
         * resets it to null before starting, so a value left by an earlier run cannot satisfy the
         * await.
         */
        static volatile Object level;

        @Override
        protected void onCreate(PropertyMap bundle) {
            super.onCreate(bundle);
            // Records the parameter that the script handed to execTask, once the base onCreate has
            // run.
            level = getAttribute("level");
        }
    }

    @Test
    public void asynCallRunsFileWithArguments() throws Exception {
        ScriptTestSupport.start("test/sys-asyn.ksp", ScriptTestSupport.files(getClass(),
                "sys_asyncall.ks", "main.ks", "sys_worker.ks", "worker.ks"));
        // The worker runs in another runtime and can only report through a platform param, so the
        // test polls for that param.
        ScriptTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return PlatformApp.getParam("ks.asyn") != null;
            }
        }, 5000);
        // The expected string depends on the arguments sys_asyncall.ks passes and on how
        // sys_worker.ks joins them.
        assertEquals("x:7:x", PlatformApp.getParam("ks.asyn"));
    }

    @Test
    public void eventListenerReceivesDispatchedEvent() throws Exception {
        final ScriptActivity task = ScriptTestSupport.start("test/sys-event.ksp",
                ScriptTestSupport.files(getClass(), "sys_events.ks", "main.ks"));
        // The event payload is a NamedVector whose first element is a Hashtable; the script sees
        // that table's entries as fields of eventArgs.
        Hashtable args = new Hashtable();
        args.put("s", "pong");
        NamedVector event = new NamedVector();
        event.addElement(args);

        // The globals are checked right after this call without waiting, so the test relies on
        // dispatch reaching the script's listener before it returns.
        AsyncDispatcher.getInstance().dispatch("test/ping", event);

        assertEquals("test/ping", ScriptTestSupport.global(task, "eventName"));
        assertEquals("pong", ((ScriptValue) ScriptTestSupport.global(task, "eventArgs")).get("s"));
    }

    @Test
    public void postedEventKeepsNumbersAndBooleans() throws Exception {
        final ScriptActivity task = ScriptTestSupport.start("test/sys-post.ksp",
                ScriptTestSupport.files(getClass(), "sys_events.ks", "main.ks"));
        LuaState state = ScriptTestSupport.runtime(task);
        synchronized (state) {
            // Calls the script's global post function from the test thread while holding the
            // runtime's lock.
            state.call(state.getGlobals().get("post"), null, null, null);
        }
        // A posted event reaches the listener later, unlike the direct dispatch above, so
        // eventArgs is polled.
        ScriptTestSupport.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ScriptTestSupport.global(task, "eventArgs") != null;
            }
        }, 5000);
        ScriptValue args = (ScriptValue) ScriptTestSupport.global(task, "eventArgs");
        // Numbers and booleans must keep their types on the way to the listener: 5 arrives as a
        // Double and true as a Boolean, not as strings.
        assertEquals(Double.valueOf(5), args.get("n"));
        assertEquals(Boolean.TRUE, args.get("b"));
        assertEquals("text", args.get("s"));
    }

    @Test
    public void execTaskHandsParamsOn() throws Exception {
        ExecTarget.level = null;
        ScriptActivity task = ScriptTestSupport.start("test/sys-exec.ksp",
                ScriptTestSupport.files(getClass(), "sys_exectask.ks", "main.ks"));
        // started is set during onCreate, so it can be read at once; the target task's onCreate
        // may run later, hence the await.
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "started"));
        ScriptTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return ExecTarget.level != null;
            }
        }, 5000);
        assertEquals("3", ExecTarget.level);
    }

    @Test
    public void sendSmsSendsAndReportsTheResult() throws Exception {
        final ScriptActivity task = ScriptTestSupport.start("test/sys-sms.ksp",
                ScriptTestSupport.files(getClass(), "sys_sms.ks", "main.ks"));
        ScriptTestSupport.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ScriptTestSupport.global(task, "smsResult") != null;
            }
        }, 5000);
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "smsResult"));
        // Robolectric's shadow SmsManager records the last text message, which shows the
        // destination and body the script passed.
        ShadowSmsManager.TextSmsParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10086", sent.getDestinationAddress());
        assertEquals("hello", sent.getText());
    }

    @Test
    public void freeArrayCountsEachTableOnce() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/sys-free.ksp",
                ScriptTestSupport.files(getClass(), "sys_freearray.ks", "main.ks"));
        // The script's input makes 2 the right total only if a table given more than once is
        // counted once.
        assertEquals(Double.valueOf(2), ScriptTestSupport.global(task, "freed"));
    }
}
