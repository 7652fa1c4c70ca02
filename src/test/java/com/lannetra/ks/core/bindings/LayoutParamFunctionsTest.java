/*
 * Runs a script package built from the named files and checks the child size that the script
 * records: a match-parent child takes the 200 px group width and keeps a height of 30.
 */
package com.lannetra.ks.core.bindings;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LayoutParamFunctionsTest {

    @Test
    public void matchParentTakesTheGroupWidth() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/layoutparam.ksp", ScriptTestSupport.files(getClass(),
                "layoutparam.ks", "main.ks", "Manifest.xml", "Manifest.xml"));
        // Script numbers come back as Doubles, so the expected values are boxed as Double.
        assertEquals(Double.valueOf(200), ScriptTestSupport.global(task, "childWidth"));
        assertEquals(Double.valueOf(30), ScriptTestSupport.global(task, "childHeight"));
    }
}
