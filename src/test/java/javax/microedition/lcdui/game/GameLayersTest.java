/*
 * Checks Sprite.collidesWith on two 2x2 images, each with one opaque and one clear column.
 * Collisions are tested by rectangle and by opaque pixels, before and after one sprite is
 * mirrored.
 */
package javax.microedition.lcdui.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.graphics.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import com.game.AppTestRunner;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLayersTest {

	private static final int RED = 0xFFFF0000;
	private static final int CLEAR = 0x00000000;

	private static Image solid(int w, int h, int... colours) {
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++) {
			// Splits the columns evenly among the colours: with w 2 and two colours, column 0 gets
			// colours[0] and column 1 gets colours[1].
			p[i] = colours[(i % w) / (w / colours.length)];
		}
		return Image.createFromRGB(p, w, h, true);
	}

	@Test
	public void spritesCollideByRectangleAndByOpaquePixels() {
		// Frame: left column opaque, right column clear.
		Sprite a = new Sprite(solid(2, 2, RED, CLEAR));
		Sprite b = new Sprite(solid(2, 2, RED, CLEAR));
		b.setPosition(1, 0);
		// Overlap is a's clear column and b's opaque column.
		assertTrue(a.collidesWith(b, false));
		assertFalse(a.collidesWith(b, true));
		b.setPosition(0, 1);
		// At (0, 1), b's opaque column lies under a's opaque column in row 1.
		assertTrue(a.collidesWith(b, true));
		b.setPosition(2, 0);
		// At x 2, the 2-wide sprites only touch edges, which is no overlap.
		assertFalse(a.collidesWith(b, false));
		// Mirrored in place, a's opaque column moves right, onto b's.
		b.setPosition(1, 0);
		a.setTransform(2);
		a.setPosition(0, 0);
		assertTrue(a.collidesWith(b, true));
	}
}
