package com.lannetra.ks.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.d.entity.Entity;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GuiLibraryTest {

    @Test
    public void windowWithWidgetGetsKeyCallback() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/gui.ksp",
                ScriptTestSupport.files(getClass(), "gui_window.ks", "main.ks"));
        assertEquals(Double.valueOf(1), ScriptTestSupport.global(task, "count"));

        // a key press (state 0) reaches the window through the task's scene
        boolean consumed = ScriptTestSupport.runtime(task).scene.accept(new Entity(-6, 8, (byte) 0));

        assertTrue(consumed);
        assertEquals(Double.valueOf(-6), ScriptTestSupport.global(task, "keyCode"));
        assertEquals(Double.valueOf(8), ScriptTestSupport.global(task, "gameCode"));
    }

    @Test
    public void wrapTextGivesTheScriptATableOfLines() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/wrap.ksp", "function onCreate() "
                + "local lines = gui.wrapText('ab\\ncd', Font, 200, 0) count = #lines second = lines[2] end");
        assertEquals(Double.valueOf(2), ScriptTestSupport.global(task, "count"));
        assertEquals("cd", ScriptTestSupport.global(task, "second"));
    }
}
