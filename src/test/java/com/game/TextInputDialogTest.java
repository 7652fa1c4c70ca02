/*
 * Feeds the activity three Alert screens in turn, each with a different constraint. For each it
 * checks the Android dialog that opens: the title from the prompt, the text in the edit box and
 * the input type. Only create is called, so the screens reach the activity directly through
 * onScreenChanged and not through any app flow.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.widget.TextView;

import javax.microedition.graphics.Alert;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * GameActivity's input dialog, apart from TextInputFlowTest: the app starts once a process, so
 * this start needs a JVM of its own.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInputDialogTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() {
        host.stop();
    }

    /** Each input gets a dialog with its own prompt, text and its constraint's input type. */
    @Test
    public void eachInputGetsItsOwnDialog() throws Exception {
        host.create();
        // Each row pairs the constraint passed to Alert with the input type that the dialog's
        // field must report.
        int[][] inputs = { { 1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS },
                { 5, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL },
                { 65536, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD } };
        for (int[] input : inputs) {
            host.activity.onScreenChanged(new Alert("prompt " + input[0], "text " + input[0], input[0]));
            host.idle(200);
            // Cancelling at the end of each round leaves the latest dialog not showing, so
            // awaitDialog in the next round waits for the new dialog.
            Dialog dialog = TextInputFlowTest.awaitDialog(host);
            TextView field = (TextView) dialog.findViewById(R.id.inputbox_edit);
            assertEquals("prompt " + input[0], shadowOf((AlertDialog) dialog).getTitle());
            assertEquals("text " + input[0], field.getText().toString());
            assertEquals(input[1], field.getInputType());
            dialog.cancel();
        }
    }
}
