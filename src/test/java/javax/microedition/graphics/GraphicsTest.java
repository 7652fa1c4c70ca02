/*
 * Paints into in-memory Images and reads the pixels back, checking region copies, text,
 * substrings, colour setting, mirrored transforms and font creation. Each drawing test starts from
 * a white canvas, so any pixel an operation leaves untouched reads WHITE.
 */
package javax.microedition.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import com.game.AppTestRunner;
import com.lannetra.api.TestPlatform;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	private static final int RED = 0xFFFF0000;
	private static final int GREEN = 0xFF00FF00;
	private static final int BLUE = 0xFF0000FF;
	private static final int WHITE = 0xFFFFFFFF;
	/**
	 * Anchors at the top-left corner: the given x and y are where the top-left pixel of the drawn
	 * content lands.
	 */
	private static final int TOP_LEFT = 0x10 | 4;

	private static int[] pixels(Image img) {
		int[] p = new int[img.getWidth() * img.getHeight()];
		// The row stride equals the width, so pixel (x, y) sits at index y * width + x.
		img.getRGB(p, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return p;
	}

	private static Image canvas(int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		return img;
	}

	@Test
	public void drawsImageRegionAndTextOntoBitmap() {
		// 4x2 source: left half red, right half blue.
		Image src = Image.createFromRGB(new int[] { RED, RED, BLUE, BLUE, RED, RED, BLUE, BLUE }, 4, 2, true);
		Image dst = canvas(20, 30);
		Graphics g = dst.getGraphics();
		// Copies the blue right half (source x 2, width 2) to (5, 5), so the copy covers x and y 5
		// and 6.
		g.drawRegion(src, 2, 0, 2, 2, 5, 5, TOP_LEFT);
		g.setColor(0x000000);
		g.drawString("WW", 0, 10, TOP_LEFT);

		int[] p = pixels(dst);
		assertEquals(BLUE, p[5 * 20 + 5]);
		assertEquals(BLUE, p[6 * 20 + 6]);
		// x 7 and x 4 lie just right and just left of the 2-pixel copy, so both must stay white.
		assertEquals(WHITE, p[5 * 20 + 7]);
		assertEquals(WHITE, p[5 * 20 + 4]);
		boolean ink = false;
		// Looks for any non-white pixel from row 10 down, where the text's top is anchored. The
		// alpha byte is masked off.
		for (int i = 10 * 20; i < p.length; i++) {
			ink |= (p[i] & 0xFFFFFF) != 0xFFFFFF;
		}
		assertTrue("text left no ink below y=10", ink);
	}

	@Test
	public void drawSubstringDrawsLenCharactersFromOffset() {
		Image whole = canvas(60, 30);
		whole.getGraphics().drawString("WWW", 0, 0, TOP_LEFT);
		Image part = canvas(60, 30);
		// Offset 2 and length 3 pick "WWW" out of "abWWW", so the two canvases must match pixel
		// for pixel.
		part.getGraphics().drawSubstring("abWWW", 2, 3, 0, 0, TOP_LEFT);
		assertArrayEquals(pixels(whole), pixels(part));
	}

	@Test
	public void setAlphaColorSetsRedGreenBlue() {
		Image dst = canvas(2, 2);
		Graphics g = dst.getGraphics();
		g.setAlphaColor(0x12, 0x34, 0x56);
		g.fillRect(0, 0, 2, 2);
		assertEquals(0xFF123456, pixels(dst)[0]);
	}

	@Test
	public void mirroredRegionKeepsTheMirror() {
		// R G / B W; mirror + rotate 180 turns it upside down: B W / R G.
		Image src = Image.createFromRGB(new int[] { RED, GREEN, BLUE, WHITE }, 2, 2, true);
		assertArrayEquals(new int[] { BLUE, WHITE, RED, GREEN }, pixels(Image.createRegion(src, 0, 0, 2, 2, 1)));
		// Strip R G: mirror + rotate 90 gives G above R; mirror + rotate 270 gives R above G.
		Image strip = Image.createFromRGB(new int[] { RED, GREEN }, 2, 1, true);
		assertArrayEquals(new int[] { GREEN, RED }, pixels(Image.createRegion(strip, 0, 0, 2, 1, 7)));
		assertArrayEquals(new int[] { RED, GREEN }, pixels(Image.createRegion(strip, 0, 0, 2, 1, 4)));
	}

	@Test
	public void fontsWithUnderlineOrAnotherFaceAreBuilt() {
		TestPlatform.init();
		Font underlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, 8);
		assertEquals(Font.STYLE_BOLD | Font.STYLE_UNDERLINED, underlined.getStyle());
		// A face given as a plain number, 32, comes back unchanged from getFace.
		assertEquals(32, Font.getFont(32, Font.STYLE_PLAIN, 16).getFace());
	}
}
