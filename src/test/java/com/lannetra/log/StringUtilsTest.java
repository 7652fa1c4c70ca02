/*
 * Checks StringUtils.wrapText with the platform default font measured natively. One test shows an
 * unbreakable word is cut into pieces that each fit the width and rejoin to the original. The
 * other shows that words keep the separator written between them, and that its width counts when
 * deciding whether words share a line.
 */
package com.lannetra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.graphics.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StringUtilsTest {

    /** A word as wide as six lines, with nothing to break at, is cut into six pieces that fit. */
    @Test
    public void wrapTextCutsALongWordIntoPiecesThatFit() throws Exception {
        Font font = Font.getDefault();
        String word = "字".repeat(40);
        // The width holds seven glyphs. Forty glyphs fill five lines of 7 (35) and the last 5 make
        // a sixth line, hence 6 pieces.
        int width = font.stringWidth("字") * 7;
        // on a thread of its own, so that a wrap that never ends fails the test
        FutureTask<Vector> wrap = new FutureTask<Vector>(() -> StringUtils.wrapText(word, font, width, 0));
        Thread thread = new Thread(wrap);
        // As a daemon, the thread cannot keep the JVM alive if the wrap never returns after the 20
        // s get times out.
        thread.setDaemon(true);
        thread.start();
        Vector lines = wrap.get(20, TimeUnit.SECONDS);

        assertEquals(6, lines.size());
        // Joining the pieces gives the word back, so cutting neither drops nor adds characters.
        assertEquals(word, String.join("", lines));
        for (Object line : lines) {
            assertTrue(font.stringWidth((String) line) <= width);
        }
    }

    /** Words are joined by the separator written between them, and its width counts in the fit. */
    @Test
    public void wrapTextJoinsWordsWithTheirOwnSeparatorWithinTheWidth() {
        Font font = Font.getDefault();
        // The first argument lists the break characters. With room for 1000, "a b" stays together
        // with its space, and the newline still starts a new line.
        assertEquals(Arrays.asList("a b", "c"), StringUtils.wrapText(" \n", "a b\nc", font, 1000, 0));
        // The width fits "a" plus "b" but not the space between them, so "a b" splits into two
        // lines.
        int width = font.stringWidth("a") + font.stringWidth("b");
        assertEquals(Arrays.asList("a", "b"), StringUtils.wrapText(" \n", "a b", font, width, 0));
    }
}
