/*
 * Runs a script that writes part of a byte table to an output stream and collects the result, then
 * checks that exactly three bytes, 7, 8 and 10, were written.
 */
package com.lannetra.ks.core.lib;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class OutputStreamLibTest {

    @Test
    public void writeOfPartOfATableWritesCountBytes() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/ostream.ksp",
                ScriptTestSupport.files(getClass(), "outputstream_main.ks", "main.ks"));
        ScriptValue bytes = (ScriptValue) ScriptTestSupport.global(task, "bytes");
        assertEquals(3, bytes.length());
        // The result table is indexed from 1 with Double keys, since script numbers are Doubles.
        assertEquals(Double.valueOf(7), bytes.get(Double.valueOf(1)));
        assertEquals(Double.valueOf(8), bytes.get(Double.valueOf(2)));
        assertEquals(Double.valueOf(10), bytes.get(Double.valueOf(3)));
    }
}
