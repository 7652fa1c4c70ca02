/*
 * Tests the script gui library: a window with a widget receives key events through the task's
 * scene, wrapText returns a table of lines, and layouts and widgets hand back the same tables and
 * fonts that were set on them. The custom-widget check reaches the native binding behind a script
 * object through its __native_instance field and paints it from Java.
 */
package com.lannetra.ks.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.d.entity.Entity;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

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

    @Test
    public void layoutsAndWidgetsHandBackTheirTablesAndCustomWidgetsPaint() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/widgets.ksp", "function onCreate() "
                + "local t = gui.createTableLayout(2, 1) local sub = gui.createTableLayout(1) "
                + "t.setSubLayout(0, sub) subSame = t.getSubLayout(0) == sub "
                + "local b = gui.createButton(100, 'OK') b.setContentFont(Font) fontSame = b.getContentFont() == Font "
                + "painted = 0 custom = gui.createCustom(20, 20) "
                + "custom.paint = function(self, g) painted = painted + 1 end end");
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "subSame"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "fontSame"));

        // a custom widget with only paint is drawn unfocused and focused
        ComponentBinding custom = (ComponentBinding) ((ScriptValue) ScriptTestSupport.global(task, "custom"))
                .get("__native_instance");
        // paintNormal and paintFocused each run the script's paint once, so painted goes from 0 to
        // 2 although the widget defines no separate focused paint.
        Graphics g = Image.createImage(20, 20).getGraphics();
        custom.paintNormal(g);
        custom.paintFocused(g);
        assertEquals(Double.valueOf(2), ScriptTestSupport.global(task, "painted"));
    }
}
