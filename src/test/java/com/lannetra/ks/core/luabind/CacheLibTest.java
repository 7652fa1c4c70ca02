/*
 * Runs a script that saves a cache entry, reads back its text and version, and deletes it; each
 * global records the result of one step.
 */
package com.lannetra.ks.core.luabind;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CacheLibTest {

    @Test
    public void savesReadsAndDeletesAnEntry() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/cache.ksp",
                ScriptTestSupport.files(getClass(), "cache_main.ks", "main.ks"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "saved"));
        assertEquals("hello", ScriptTestSupport.global(task, "text"));
        // The version comes back as the string "3", not as a number.
        assertEquals("3", ScriptTestSupport.global(task, "version"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "removed"));
        // After the removal, the script's check for the entry gives false.
        assertEquals(Boolean.FALSE, ScriptTestSupport.global(task, "kept"));
    }
}
