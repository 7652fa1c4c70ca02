/*
 * Drives ConfirmDialog.showAndWait on a worker thread and answers it from the test thread,
 * checking the confirmed flag, the resulting text and that the dialog stops being the current
 * screen. show() waits for the worker to block before answering. The last test instead answers
 * during the show through the DisplayManager screen listener, so an early answer must not be lost.
 */
package com.lannetra.d.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.viewer.ViewerTestSupport;

import javax.microedition.graphics.DisplayManager;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ConfirmDialogTest {

    /** Shows the dialog on a worker thread and waits until it blocks in showAndWait. */
    private static Thread show(ConfirmDialog dialog) throws InterruptedException {
        Thread t = new Thread(dialog::showAndWait);
        t.start();
        // Polls for at most five seconds for the WAITING state; if it never comes, the loop ends
        // anyway and the current-screen check decides.
        long end = System.currentTimeMillis() + 5000;
        while (t.getState() != Thread.State.WAITING && System.currentTimeMillis() < end)
            Thread.sleep(5);
        assertSame(dialog, DisplayManager.getInstance().getCurrent());
        return t;
    }

    @Test
    public void okConfirmsWithTheEnteredTextAndClosesTheDialog() throws Exception {
        ViewerTestSupport.init();
        ConfirmDialog dialog = new ConfirmDialog("Name", "", 0);
        Thread t = show(dialog);
        // The input screen reports OK with the edited text.
        dialog.setTextAndNotify("alice");
        // A bounded join lets a dialog that never wakes fail the isAlive check instead of hanging
        // the test.
        t.join(5000);
        assertFalse(t.isAlive());
        assertTrue(dialog.isConfirmed());
        assertEquals("alice", dialog.getText());
        assertNotSame(dialog, DisplayManager.getInstance().getCurrent());
    }

    @Test
    public void backClosesTheDialogWithoutConfirming() throws Exception {
        ViewerTestSupport.init();
        ConfirmDialog dialog = new ConfirmDialog("Name", "old", 0);
        Thread t = show(dialog);
        dialog.notifyFirstOther();
        t.join(5000);
        assertFalse(t.isAlive());
        assertFalse(dialog.isConfirmed());
        // Without confirming, the initial text given to the constructor is kept.
        assertEquals("old", dialog.getText());
        assertNotSame(dialog, DisplayManager.getInstance().getCurrent());
    }

    @Test
    public void anAnswerGivenBeforeTheWaitStillClosesTheDialog() throws Exception {
        ViewerTestSupport.init();
        ConfirmDialog dialog = new ConfirmDialog("Name", "", 0);
        // The input screen answers at once, while showAndWait is still showing the dialog.
        DisplayManager.getInstance().setScreenListener(alert -> alert.setTextAndNotify("bob"));
        try {
            Thread t = new Thread(dialog::showAndWait);
            t.start();
            t.join(5000);
            assertFalse(t.isAlive());
            assertTrue(dialog.isConfirmed());
        } finally {
            // DisplayManager is a shared instance, so the listener is removed even when the test
            // fails, which keeps it from answering dialogs in later tests.
            DisplayManager.getInstance().setScreenListener(null);
        }
    }
}
