package javax.microedition.lcdui.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
	private static final int BLUE = 0xFF0000FF;
	private static final int CLEAR = 0x00000000;

	private static Image solid(int w, int h, int... colours) {
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++) {
			p[i] = colours[(i % w) / (w / colours.length)];
		}
		return Image.createFromRGB(p, w, h, true);
	}

	@Test
	public void spriteStepsThroughItsFramesAndWraps() {
		Sprite s = new Sprite(solid(6, 2, RED, BLUE, RED), 2, 2);
		assertEquals(3, s.getFrameSequenceLength());
		s.nextFrame();
		s.nextFrame();
		assertEquals(2, s.getFrame());
		s.nextFrame();
		assertEquals(0, s.getFrame());
		s.prevFrame();
		assertEquals(2, s.getFrame());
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
		assertTrue(a.collidesWith(b, true));
		b.setPosition(2, 0);
		assertFalse(a.collidesWith(b, false));
		// Mirrored in place, a's opaque column moves right, onto b's.
		b.setPosition(1, 0);
		a.setTransform(2);
		a.setPosition(0, 0);
		assertTrue(a.collidesWith(b, true));
	}

	@Test
	public void tiledLayerPaintsItsCells() {
		// Tiles 1 = red, 2 = blue, each 2x2.
		TiledLayer layer = new TiledLayer(3, 1, solid(4, 2, RED, BLUE), 2, 2);
		layer.setCell(0, 0, 2);
		layer.setCell(1, 0, 1);
		int anim = layer.createAnimatedTile(1);
		layer.setCell(2, 0, anim);
		layer.setAnimatedTile(anim, 2);
		layer.setPosition(1, 1);

		Image dst = Image.createImage(8, 3);
		layer.paint(dst.getGraphics());
		int[] row = new int[8];
		dst.getRGB(row, 8, 0, 1, 8, 1);
		assertArrayEquals(new int[] { CLEAR, BLUE, BLUE, RED, RED, BLUE, BLUE, CLEAR }, row);
	}
}
