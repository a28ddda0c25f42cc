import static org.junit.Assert.assertArrayEquals;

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
			pixels[i] = 0xff000000 | i * 0x0a0503;
		}
		Image picture = Image.createRGBImage(pixels, 6, 4, false);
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
}
