import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The flips and turns animation parts are drawn with (RenderHelper through the Nokia UI API). */
public class RenderTest {
	@Test
	public void eachTransformDrawsThePartAsMidpDrawRegionWould() throws Exception {
		Phone p = Phone.start();
		int[] pixels = new int[6 * 4];
		for (int i = 0; i < pixels.length; i++) {
			// Every pixel gets a different opaque colour, so a misplaced pixel shows. At i = 23
			// the channels are 0xe6, 0x73 and 0x45, so no channel carries into the next.
			pixels[i] = 0xff000000 | i * 0x0a0503;
		}
		Image picture = Image.createRGBImage(pixels, 6, 4, false);
		// All eight MIDP transforms. The helper gets anchor 0, and drawRegion gets TOP | LEFT for
		// the same placement.
		for (int t = 0; t < 8; t++) {
			Image drawn = Image.createImage(30, 30);
			Image expected = Image.createImage(30, 30);
			p.call(p.cls("RenderHelper"), "drawTransformed", drawn.getGraphics(), picture, 1, 1, 4, 2, t, 10, 10, 0);
			expected.getGraphics().drawRegion(picture, 1, 1, 4, 2, t, 10, 10, Graphics.TOP | Graphics.LEFT);
			int[] a = new int[900];
			int[] b = new int[900];
			drawn.getRGB(a, 0, 30, 0, 0, 30, 30);
			expected.getRGB(b, 0, 30, 0, 0, 30, 30);
			assertArrayEquals("transform " + t, b, a);
		}
	}

	private static Image solid(int w, int h) {
		int[] pixels = new int[w * h];
		java.util.Arrays.fill(pixels, 0xffff0000);
		return Image.createRGBImage(pixels, w, h, false);
	}

	private static boolean inked(Image img, int x0, int y0, int x1, int y1) {
		int[] px = new int[1];
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				img.getRGB(px, 0, 1, x, y, 1, 1);
				// A new mutable image is white, so any other colour counts as ink.
				if ((px[0] & 0xffffff) != 0xffffff) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void textDigitsAndTilesLandWhereTheCallerAsksAndStayInItsClip() throws Exception {
		Phone p = Phone.start();
		Class<?> render = p.cls("RenderHelper");
		Image img = Image.createImage(100, 30);
		p.call(p.cls("GfxEffects"), "drawOutlinedText", img.getGraphics(), "确定确定", 50, 5, Graphics.HCENTER | Graphics.TOP, 0xffff00, 0x000080);
		// Text centred on x 50 must ink left of the centre.
		assertTrue(inked(img, 30, 0, 45, 30)); // centred on x 50

		img = Image.createImage(100, 30);
		// "12" centred on x 60 must ink around it and leave everything left of 40 blank.
		p.call(render, "drawCenteredImageDigits", img.getGraphics(), solid(130, 14), 60, 0, "12", 0, 0, 0);
		assertTrue(inked(img, 48, 0, 72, 14));
		assertFalse(inked(img, 0, 0, 40, 14));

		img = Image.createImage(30, 30);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, 30, 20);
		// A 16 px tile at y 4 ends at y 20, exactly the bottom of the clip.
		p.call(render, "drawTiledRegion", g, solid(7, 16), 0, 4, 7, 16, 0); // its bottom on the clip's
		assertTrue(inked(img, 0, 4, 7, 20));

		img = Image.createImage(30, 30);
		g = img.getGraphics();
		// "88" at x 0 would reach past x 10. Only the part inside the clip may be drawn.
		g.setClip(0, 0, 10, 30); // a panel's clip
		p.set(p.cls("GameScreen"), "digitImage", solid(91, 7));
		p.call(render, "drawDigitString", g, 0, 0, "88", 0, true);
		assertTrue(inked(img, 7, 0, 10, 7));
		assertFalse(inked(img, 10, 0, 14, 7));
	}
}
