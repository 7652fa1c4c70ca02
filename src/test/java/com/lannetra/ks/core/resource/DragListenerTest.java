/*
 * Checks the key-code mapping: the D-pad and ENTER codes pass through, while Android's MENU (82)
 * and BACK (4) become the soft-key codes -6 and -7.
 */
package com.lannetra.ks.core.resource;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DragListenerTest {

    @Test
    public void mapsDpadAndSoftKeys() {
        // Sets up the platform before any mapping.
        ScriptTestSupport.initPlatform();
        // the D-pad and ENTER pass unchanged: ViewerManager maps them to game actions
        assertEquals(19, DragListener.mapKeyCode(19)); // DPAD_UP
        assertEquals(66, DragListener.mapKeyCode(66)); // ENTER
        // MENU and BACK are the soft keys of the JAD's Command-keycode "-6,-7"
        assertEquals(-6, DragListener.mapKeyCode(82));
        assertEquals(-7, DragListener.mapKeyCode(4));
    }
}
