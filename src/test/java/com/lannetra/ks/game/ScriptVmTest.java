package com.lannetra.ks.game;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Scripts run by ScriptActivity on the LuaJ-based VM. */
@RunWith(com.game.AppTestRunner.class)
public class ScriptVmTest {

    @Test
    public void onCreateGetsValueFromLibraryFunction() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/vm-call.ksp",
                "function onCreate() parts = sys.splitString('a,b,c', ',') count = #parts second = parts[2] end");
        assertEquals(Double.valueOf(3), ScriptTestSupport.global(task, "count"));
        assertEquals("b", ScriptTestSupport.global(task, "second"));
    }

    @Test
    public void pcallCatchesLibraryError() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/vm-pcall.ksp",
                "function onCreate() ok, msg = pcall(sys.sleep) after = true end");
        assertEquals(Boolean.FALSE, ScriptTestSupport.global(task, "ok"));
        assertEquals("[sleep]Number of Arguments Error.", ScriptTestSupport.global(task, "msg"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "after"));
    }

    @Test
    public void libraryGlobalCreatedOnFirstUse() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/vm-lib.ksp",
                "before = rawget(_G, 'sys') == nil local s = sys kept = rawget(_G, 'sys') == s and s == sys");
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "before"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "kept"));
    }

    @Test
    public void asynCallRunsFunctionOnWorker() throws Exception {
        final ScriptActivity task = ScriptTestSupport.start("test/vm-asyn.ksp",
                "function onCreate() sys.asynCall(function(x) error('first fails') end) "
                        + "sys.asynCall(function(x) ran = x end, 7) end");
        ScriptTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Double.valueOf(7).equals(ScriptTestSupport.global(task, "ran"));
            }
        }, 5000);
    }
}
