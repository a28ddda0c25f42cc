package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's UI API, which no registry serves: only what RenderHelper calls.
 * drawImage flips and turns the whole image through MIDP's Graphics.drawRegion.
 * Turns are counter-clockwise; a flip combined with a turn is drawn as the matching MIDP mirror.
 */
public class DirectGraphics {
	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
		case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break; // flip vertical
		case 8192: transform = Sprite.TRANS_MIRROR; break;         // flip horizontal
		case 180: transform = Sprite.TRANS_ROT180; break;
		case 270: transform = Sprite.TRANS_ROT90; break;
		case 90: transform = Sprite.TRANS_ROT270; break;
		case 8192 + 270: transform = Sprite.TRANS_MIRROR_ROT270; break;
		case 8192 + 90: transform = Sprite.TRANS_MIRROR_ROT90; break;
		default: transform = Sprite.TRANS_NONE; break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
