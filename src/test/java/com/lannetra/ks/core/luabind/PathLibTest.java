/*
 * Runs a path-finding script on a 3-column grid with a wall at cell 4, then checks the returned
 * path step by step and the direction the script derives from its first step.
 */
package com.lannetra.ks.core.luabind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PathLibTest {

    @Test
    public void pathGoesAroundTheWall() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/path.ksp",
                ScriptTestSupport.files(getClass(), "path_main.ks", "main.ks"));
        ScriptValue path = (ScriptValue) ScriptTestSupport.global(task, "path");
        // cells are row * 3 + col: from 3 to 5 past the wall at 4, over row 0 or row 2
        assertEquals(4, path.length());
        // The walk starts from cell 3, which the path leaves out; its four entries are the cells
        // after it.
        int previous = 3;
        for (int i = 1; i <= 4; i++) {
            int cell = ((Double) path.get(Double.valueOf(i))).intValue();
            assertNotEquals(4, cell);
            // cell / 3 gives the row and cell % 3 the column, so each step must change exactly one
            // of them by one; for example 3 to 0 gives dr 1 and dc 0.
            int dr = Math.abs(cell / 3 - previous / 3), dc = Math.abs(cell % 3 - previous % 3);
            assertEquals(1, dr + dc);
            previous = cell;
        }
        assertEquals(5, previous);
        int first = ((Double) path.get(Double.valueOf(1))).intValue();
        // Only two shortest routes exist, 3, 0, 1, 2, 5 and 3, 6, 7, 8, 5, so the first cell shows
        // which one was taken.
        assertTrue(first == 0 || first == 6);
        // the first step goes up (1) to cell 0, or down (2) to cell 6
        assertEquals(Double.valueOf(first == 0 ? 1 : 2), ScriptTestSupport.global(task, "direction"));
    }
}
