/*
 * Checks that two repaint requests on a GameView merge into one dirty rectangle on its render
 * thread, and that repaint still returns normally after surfaceDestroyed.
 */
package com.qk.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.game.AppTestRunner;

@RunWith(AppTestRunner.class)
public class GameViewTest {

	@Test
	public void pendingRepaintsMergeAndStopWithTheSurface() throws Exception {
		GameView view = new GameView(RuntimeEnvironment.getApplication());
		view.repaint(0, 0, 10, 10);
		view.repaint(20, 20, 10, 10);
		Field thread = GameView.class.getDeclaredField("renderThread");
		thread.setAccessible(true);
		Field dirty = RenderThread.class.getDeclaredField("dirtyRect");
		dirty.setAccessible(true);
		// (0,0,10,10) and (20,20) with size 10 merge into their union, Rect(0, 0, 30, 30). Both
		// fields are private, so reflection reads them.
		assertEquals(new Rect(0, 0, 30, 30), dirty.get(thread.get(view)));

		// Game logic may still ask for a repaint once the surface is gone.
		view.surfaceDestroyed(view.getHolder());
		view.repaint(0, 0, 10, 10);
	}
}
