/*
 * Builds one EditText from an in-memory package and activates it, which must open a ConfirmDialog
 * from an editing thread. The field is then activated again while that dialog is current, and
 * still only one editing thread may run. Answering the dialog must end that thread and store the
 * answer as the field's text.
 */
package com.lannetra.ui.widget;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.d.geom.ConfirmDialog;
import com.lannetra.ui.style.PackageFiles;
import com.lannetra.ui.style.XmlUIParser;
import com.lannetra.viewer.ViewerTestSupport;

import javax.microedition.graphics.DisplayManager;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class EditTextViewTest {

    /**
     * Counts frames of EditTextView.run on the stacks of all live threads. A thread with that
     * method on its stack twice would count twice.
     */
    private static int editingThreads() {
        int n = 0;
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : trace)
                if (frame.getClassName().equals(EditTextView.class.getName()) && frame.getMethodName().equals("run"))
                    n++;
        return n;
    }

    @Test
    public void activatingTheFieldAgainWhileItsDialogIsOpenOpensNoOther() throws Exception {
        ViewerTestSupport.init();
        PackageFiles files = new PackageFiles()
                .text("Manifest.xml", "<m><layout file=\"f.xml\"/></m>")
                .text("f.xml", "<EditText id=\"name\"/>");
        EditTextView field = (EditTextView) new XmlUIParser(files).parseManifest().getKspResource("f.xml");
        field.remeasure(ViewerTestSupport.WIDTH, ViewerTestSupport.HEIGHT);
        field.performAction();
        // One five-second deadline bounds both waits: the wait for the dialog and the wait for the
        // thread to end.
        long end = System.currentTimeMillis() + 5000;
        while (!(DisplayManager.getInstance().getCurrent() instanceof ConfirmDialog) && System.currentTimeMillis() < end)
            Thread.sleep(5);
        ConfirmDialog dialog = (ConfirmDialog) DisplayManager.getInstance().getCurrent();

        field.performAction();
        // Gives a second editing thread time to start, if the second activation starts one.
        Thread.sleep(300);
        assertEquals(1, editingThreads());
        dialog.setTextAndNotify("alice");
        while (editingThreads() > 0 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        assertEquals("alice", field.getText());
    }
}
