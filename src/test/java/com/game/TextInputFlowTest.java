/*
 * Opens the xmlui package from the hall by tapping its line. It finds the page's name field
 * through the scene's components and the window's resource registry. It then drives GameActivity's
 * input dialog, first with keys and then with a tap. paused reads the render thread's flag by
 * reflection to check that the game view pauses while the dialog is open. It must resume once text
 * is entered or the dialog is cancelled. awaitDialog is shared with TextInputDialogTest.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;

import com.lannetra.ks.core.bindings.ScriptWidget;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.widget.EditTextView;
import com.lannetra.viewer.BaseScreen;
import com.lannetra.viewer.Scene;
import com.lannetra.viewer.ViewComponent;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.graphics.Alert;
import javax.microedition.graphics.DisplayManager;
import javax.microedition.graphics.Font;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Text input: the xmlui package's page shows its title and field at once; DPAD_DOWN selects the
 * field, and ENTER or a tap opens GameActivity's input dialog.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInputFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Looks only in the given class and not in its superclasses, unlike LoginFlowTest.field, so
     * the caller names the declaring class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The EditText "name" of the XML window on top, or null until the window shows its layout. */
    private static EditTextView editText() throws Exception {
        Object top = GameActivityTest.topScreen();
        if (!(top instanceof BaseScreen)) {
            return null;
        }
        Scene scene = ((BaseScreen) top).getContainer();
        // Returns at the first component whose listener is a ScriptWidget with its ui set; later
        // windows are never looked at. A null registry or a missing view gives null.
        for (Object c : (Vector<?>) field(scene, Scene.class, "components")) {
            Object window = ((ViewComponent) c).getListener();
            if (window instanceof ScriptWidget && field(window, ScriptWidget.class, "ui") != null) {
                ResourceRegistry registry = (ResourceRegistry) field(window, ScriptWidget.class, "registry");
                return registry == null ? null : (EditTextView) registry.getView("name");
            }
        }
        return null;
    }

    private static boolean paused(GameActivity activity) throws Exception {
        // Both the thread and its flag are looked up on the runtime class of each object.
        Object thread = field(activity.gameView, activity.gameView.getClass(), "renderThread");
        return (Boolean) field(thread, thread.getClass(), "paused");
    }

    /** Taps the field and waits for the input dialog. */
    private Dialog open(EditTextView edit) throws Exception {
        // Taps 10 pixels in from the field's left edge, at its vertical middle.
        host.tap(edit.x + 10, edit.y + edit.height / 2);
        return awaitDialog(host);
    }

    static Dialog awaitDialog(AppHost host) {
        // Up to 25 rounds of 200 ms, about 5 s, until the latest dialog exists and shows. One
        // assertion after the loop covers the timeout.
        for (int i = 0; i < 25 && (ShadowDialog.getLatestDialog() == null
                || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            host.idle(200);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the input dialog did not open", dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void typedTextReachesTheFieldAndCancelResumes() throws Exception {
        host.start();
        GameActivityTest.awaitHall(host, 30000);
        // The hall lists about, help, prepay, xmlui: the fifth line (the first is the title).
        host.tap(50, 4 * hallLine() + hallLine() / 2);
        EditTextView edit = null;
        for (int i = 0; i < 50 && (edit = editText()) == null; i++) {
            host.idle(200);
        }
        assertNotNull("the xmlui page did not show", edit);
        host.idle(500);
        // white in the title and the field's border, above the button
        int white = 0;
        Bitmap screen = host.screen();
        for (int y = 0; y < edit.y + edit.height; y++) {
            for (int x = 0; x < host.width; x++) {
                white += screen.getPixel(x, y) == 0xFFFFFFFF ? 1 : 0;
            }
        }
        assertTrue("the title and the field do not show on the page", white > 0);
        host.key("DPAD_DOWN");
        // The selection is checked straight after the key, with no idle in between.
        assertTrue("DPAD_DOWN did not select the field", edit.isSelected());
        host.key("ENTER");
        Dialog dialog = awaitDialog(host);
        assertTrue(paused(host.activity));
        // host.text returns true once it has typed into the dialog. After that the field must hold
        // the text, the render thread must run again and no Alert may remain current.
        assertTrue(host.text("hello"));
        assertEquals("hello", edit.getText());
        assertFalse(paused(host.activity));
        assertFalse(DisplayManager.getInstance().getCurrent() instanceof Alert);

        // The second opening uses a tap instead of ENTER. Cancelling must also resume the thread
        // and keep the earlier text.
        dialog = open(edit);
        dialog.cancel();
        host.idle(500);
        assertFalse(paused(host.activity));
        assertEquals("hello", edit.getText());
        assertFalse(DisplayManager.getInstance().getCurrent() instanceof Alert);
    }

    /** The hall's line height: the script's default font height plus 8. */
    private static int hallLine() {
        return Font.getFont(Font.FACE_SYSTEM, 0, 8).getHeight() + 8;
    }
}
