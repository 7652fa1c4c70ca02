/*
 * Runs the views script and checks the globals it sets. Colours and event data come back as
 * Doubles, flags as Booleans and the parent id as a string, showing that views keep their script
 * tables and that each call delivers its event.
 */
package com.lannetra.ks.core.bindings;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ViewFunctionsTest {

    @Test
    public void viewsKeepTheirTablesAndGetEachCallsEvent() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/views.ksp", ScriptTestSupport.files(getClass(),
                "views.ks", "main.ks", "Manifest.xml", "Manifest.xml"));
        // 0xFF0000 has no alpha byte, so this int is positive and compares directly with the
        // script's number.
        assertEquals(Double.valueOf(0xFF0000), ScriptTestSupport.global(task, "foreground"));
        assertEquals(Double.valueOf(3), ScriptTestSupport.global(task, "key"));
        assertEquals(Double.valueOf(4), ScriptTestSupport.global(task, "game"));
        assertEquals(Double.valueOf(7), ScriptTestSupport.global(task, "tx"));
        assertEquals(Double.valueOf(8), ScriptTestSupport.global(task, "ty"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "clicked"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "sameChild"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "shown"));
        assertEquals("group", ScriptTestSupport.global(task, "parentId"));
    }
}
