/*
 * Shadows LannetraApp.openAsset so the asset "theme.css" is a two-line theme held in memory. It
 * then checks that ThemeStore reads a colour with a full alpha byte as the matching int, and that
 * the line after that colour is still read.
 */
package com.lannetra.theme;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.game.LannetraApp;
import com.lannetra.api.TestPlatform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@RunWith(AppTestRunner.class)
@Config(shadows = ThemeStoreTest.ThemeAsset.class)
public class ThemeStoreTest {

    /** The asset "theme.css" is this theme; other assets are the app's own. */
    @Implements(LannetraApp.class)
    public static class ThemeAsset extends ShadowApplication {
        @Implementation
        protected static InputStream openAsset(String path) throws IOException {
            return path.equals("theme.css")
                    ? new ByteArrayInputStream("label:fgcolor=0xFF102030\nscrollbar:barsize=6\n".getBytes())
                    : RuntimeEnvironment.getApplication().getAssets().open(path.replaceFirst("^/", ""));
        }
    }

    @Test
    public void anOpaqueArgbColourIsReadAndSoAreTheLinesAfterIt() {
        TestPlatform.init();
        ThemeStore theme = new ThemeStore();
        theme.load("theme.css");
        // 0xFF102030 is negative as an int, so this shows the top byte comes through instead of
        // being dropped or rejected.
        assertEquals(0xFF102030, theme.getInt("label:fgcolor"));
        // A value read from the line after the colour shows parsing went on past it.
        assertEquals(6, theme.getInt("scrollbar:barsize"));
    }
}
