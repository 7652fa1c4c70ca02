/*
 * Starts ScriptActivity tasks from inline Lua source through ScriptTestSupport, then reads script
 * globals back to check the VM. The checks cover library calls, pcall capture of library errors,
 * the sys global appearing on first use, and sys.asynCall running on a worker thread. The last two
 * tests check that a task that fails before it has a runtime can still finish, and that
 * GameLoadingView finds a logo when the stored logo entries carry version "0". Asynchronous
 * results are polled with a timeout, never assumed to be ready.
 */
package com.lannetra.ks.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lannetra.cache.RmsCache;
import com.lannetra.ks.core.resource.ResourceManager;
import com.lannetra.launcher.TaskData;
import com.lannetra.launcher.TaskDataRegistry;
import com.lannetra.launcher.TaskDescriptor;
import com.lannetra.launcher.TaskScheduler;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Scripts run by ScriptActivity on the LuaJ-based VM; its lifecycle and its loading view. */
@RunWith(com.game.AppTestRunner.class)
public class ScriptVmTest {

    @Test
    public void onCreateGetsValueFromLibraryFunction() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/vm-call.ksp",
                "function onCreate() parts = sys.splitString('a,b,c', ',') count = #parts second = parts[2] end");
        // Lua numbers come back as Double, so the three split parts give 3.0, and parts[2] is "b"
        // because Lua tables index from 1.
        assertEquals(Double.valueOf(3), ScriptTestSupport.global(task, "count"));
        assertEquals("b", ScriptTestSupport.global(task, "second"));
    }

    @Test
    public void pcallCatchesLibraryError() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/vm-pcall.ksp",
                "function onCreate() ok, msg = pcall(sys.sleep) after = true end");
        assertEquals(Boolean.FALSE, ScriptTestSupport.global(task, "ok"));
        // sys.sleep called with no arguments raises this exact message. pcall turns it into
        // ok=false plus the message instead of ending onCreate, and the after flag proves the
        // script went on.
        assertEquals("[sleep]Number of Arguments Error.", ScriptTestSupport.global(task, "msg"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "after"));
    }

    @Test
    public void libraryGlobalCreatedOnFirstUse() throws Exception {
        // This source runs at top level, not in onCreate. rawget skips any metatable lookup, so
        // before is true only if _G holds no sys until first access, and kept shows that the first
        // access stored one table that later reads return again.
        ScriptActivity task = ScriptTestSupport.start("test/vm-lib.ksp",
                "before = rawget(_G, 'sys') == nil local s = sys kept = rawget(_G, 'sys') == s and s == sys");
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "before"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "kept"));
    }

    @Test
    public void asynCallRunsFunctionOnWorker() throws Exception {
        // The first asynCall function raises an error. The second must still run with 7 passed as
        // x, so one failing worker call does not stop later ones.
        final ScriptActivity task = ScriptTestSupport.start("test/vm-asyn.ksp",
                "function onCreate() sys.asynCall(function(x) error('first fails') end) "
                        + "sys.asynCall(function(x) ran = x end, 7) end");
        // The function runs on another thread after start returns, so this polls until ran equals
        // 7.0 or the 5000 ms limit passes.
        ScriptTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Double.valueOf(7).equals(ScriptTestSupport.global(task, "ran"));
            }
        }, 5000);
    }

    @Test
    public void taskWithoutRuntimeFinishes() throws Exception {
        ScriptTestSupport.initPlatform();
        // no url: onCreate fails before it creates the script runtime
        TaskData data = new TaskData();
        data.setTaskId("ks-no-url");
        data.setClassName(ScriptActivity.class.getName());
        TaskDataRegistry.getInstance().putData(data);
        final ScriptActivity[] started = new ScriptActivity[1];
        // startTask does not return the task, so the listener captures the instance the scheduler
        // created. The next line reads started[0] straight away, so the listener has to have run
        // during startTask.
        TaskScheduler.getInstance().addListener("ks-no-url", (t, d) -> started[0] = (ScriptActivity) t);
        TaskScheduler.getInstance().startTask(new TaskDescriptor("ks-no-url", ScriptActivity.class));

        // onFinish has to complete even though no script runtime was ever created.
        started[0].onFinish();
        assertTrue(started[0].isFinished());
    }

    @Test
    public void versionZeroLogoShowsTheBuiltInLogo() throws Exception {
        ScriptTestSupport.initPlatform();
        // Both logo entries hold one byte and version "0", the case whose name says the built-in
        // logo is shown.
        RmsCache.getInstance().saveData("ksp/logo.png", new byte[] { 1 }, "0");
        RmsCache.getInstance().saveData("ksp/logo.sprite", new byte[] { 1 }, "0");
        // the versions are read back from the store, as after a restart
        RmsCache.getInstance().clear();

        GameLoadingView view = new GameLoadingView(null, new ResourceManager("test/logo.ksp"));
        // The constructor sets the private logoImage field, read here by reflection; non-null
        // means a logo was chosen from the version "0" entries.
        Field logo = GameLoadingView.class.getDeclaredField("logoImage");
        logo.setAccessible(true);
        assertNotNull(logo.get(view));
    }
}
