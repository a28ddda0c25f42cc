/*
 * Static drawing and parsing helpers for a MIDP game that draws through Nokia's DirectGraphics.
 * Sprite methods pick a cell from a sheet laid out row by row: they clip to the cell and then
 * offset the whole image so that only that cell shows. Afterwards they either restore the previous
 * clip or reset it to the full GameScreen.canvas size. wrapText keeps color tags inside its lines,
 * and drawMarkupText later reads those tags; the caret escape state lives in a static field that
 * persists between calls. parseIntList, splitInts and parseMatrix turn strings with '&' and ','
 * separators into int arrays, and their loops run only while GameCanvas.enabled is true.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderHelper {
	/**
	 * Single shared generator behind randomInt.
	 */
	private static Random random = new Random();

	public RenderHelper() {
	}

	/**
	 * Returns a new array one row longer. The existing row references are copied, not the row
	 * contents. matrix[0] is read for the width, so the matrix needs at least one row; the
	 * appended row can still have a different length because it replaces the allocated one.
	 */
	public static int[][] appendRow(int[][] matrix, int[] row) {
		int[][] result = new int[matrix.length + 1][matrix[0].length];
		System.arraycopy(matrix, 0, result, 0, matrix.length);
		result[matrix.length] = row;
		return result;
	}

	/**
	 * Linear scan of a Vector of int[] pairs, matching index 0 against x and index 1 against y;
	 * the loop stops at the first match.
	 */
	public static boolean containsPair(int x, int y, Vector list) {
		boolean found = false;
		int size = list.size();

		for (int i = 0; i < size; i++) {
			int[] pair;
			if ((pair = (int[]) list.elementAt(i))[0] == x && pair[1] == y) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Maps the MIDP numeric keypad codes ('0'..'9' as 48..57, '*' as 42, '#' as 35) to distinct
	 * bits from 1<<7 up to 1<<18, so several keys can be OR-ed into one mask. For example, '0'
	 * gives 128 and '#' gives 262144. Any other code yields 0.
	 */
	public static int keyToFlag(int keyCode) {
		switch (keyCode) {
		case 48:
			return 128;
		case 49:
			return 256;
		case 50:
			return 512;
		case 51:
			return 1024;
		case 52:
			return 2048;
		case 53:
			return 4096;
		case 54:
			return 8192;
		case 55:
			return 16384;
		case 56:
			return 32768;
		case 57:
			return 65536;
		case 42:
			return 131072;
		case 35:
			return 262144;
		default:
			return 0;
		}
	}

	/**
	 * Draws the w by h region at srcX,srcY of img at dstX,dstY. Afterwards the clip becomes the
	 * full screen, not the caller's previous clip.
	 */
	public static void drawImageClipped(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int w, int h) {
		g.setClip(dstX, dstY, w, h);
		g.drawImage(img, dstX - srcX, dstY - srcY, 0);
		g.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
	}

	/**
	 * Walks backward from the last character to the last '/' and returns everything before it. For
	 * example, "a/b/c.png" gives "a/b". A path with no slash, or with its only slash at index 0,
	 * gives "".
	 */
	static String parentPath(String path) {
		int end = path.length() - 1;
		int start = path.length();

		for (String seg = path.substring(end, start); !seg.equals("/"); seg = path
				.substring(end, start)) {
			start--;
			if (--end < 0) {
				break;
			}
		}

		String result = "";
		if (end > 0) {
			result = path.substring(0, end);
		}

		return result;
	}

	/**
	 * Lazy loader: an existing image is returned unchanged. If loading fails, the error is only
	 * printed and null comes back, so callers must handle null.
	 */
	public static Image loadImage(Image img, String path) {
		if (img != null)
			return img;
		try {
			img = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("createImage " + path + " error");
		}
		return img;
	}

	/**
	 * Like drawFrameGrid, but the cell clip is intersected with the caller's current clip, and
	 * that clip is restored at the end. Frame f sits at column f % tilesPerRow and row f /
	 * tilesPerRow. For example, a 70-pixel-wide sheet with 7-pixel tiles holds 10 per row, so
	 * frame 23 is column 3, row 2, and the image is shifted 21 left and 14 up.
	 */
	public static void drawTiledRegion(Graphics g, Image img, int dstX, int dstY, int tileW, int tileH, int frame) {
		int tilesPerRow = img.getWidth() / tileW;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int drawX = dstX > clipX ? dstX : clipX;
		int drawY = dstY > clipY ? dstY : clipY;
		int visW = 0;
		int visH = 0;
		// When the tile starts inside the clip, the visible width is the tile width, trimmed at
		// the clip's right edge. When it starts at or left of the clip, the width is measured from
		// clipX instead.
		if (dstX > clipX) {
			if (dstX + tileW <= clipX + clipW) {
				visW = tileW;
			} else if (dstX + tileW > clipX + clipW) {
				visW = clipX + clipW - dstX;
			}
		} else if (dstX + tileW >= clipX + clipW) {
			visW = clipW;
		} else if (dstX + tileW < clipX + clipW) {
			visW = dstX + tileW - clipX;
		}

		if (dstY > clipY) {
			if (dstY + tileH <= clipY + clipH) {
				visH = tileH;
			} else if (dstY + tileH > clipY + clipH) {
				visH = clipY + clipH - dstY;
			}
		} else if (dstY + tileH >= clipY + clipH) {
			visH = clipH;
		} else if (dstY + tileH < clipY + clipH) {
			visH = dstY + tileH - clipY;
		}

		g.setClip(drawX, drawY, visW, visH);
		// drawX moves to clipX when the tile starts left of the clip. Subtracting this offset
		// keeps the image anchored at dstX, so the same cell pixels appear whether or not the tile
		// is cut.
		int offX = dstX < clipX ? clipX - dstX : 0;
		int offY = dstY < clipY ? clipY - dstY : 0;
		g.drawImage(img, drawX - frame % tilesPerRow * tileW - offX,
				drawY - frame / tilesPerRow * tileH - offY, 0);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static void drawFrameGrid(Graphics g, Image img, int dstX, int dstY, int frameW, int frameH, int frame) {
		int tilesPerRow = img.getWidth() / frameW;
		g.setClip(dstX, dstY, frameW, frameH);
		g.drawImage(img, dstX - frame % tilesPerRow * frameW, dstY
				- frame / tilesPerRow * frameH, 0);
		g.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
	}

	/**
	 * Clearing the sign bit before the modulo keeps the result in 0..bound-1 for a positive bound.
	 * A bound of 0 returns 0 instead of dividing by zero.
	 */
	public static int randomInt(int bound) {
		if (bound == 0) return 0;
		if (random != null) {
			int value;
			return (value = (random.nextInt() & 0x7fffffff) % bound);
		} else {
			return -1;
		}
	}

	/**
	 * Encodes flips as the transform codes drawTransformed reads: a horizontal flip gives 2, a
	 * vertical flip gives 1, both give 3. Arguments other than 0 or 1 give 0.
	 */
	public static byte flipTransform(int flipX, int flipY) {
		int encoded = 0;
		if (flipX == 0 && flipY == 0) {
			encoded = 0;
		} else if (flipX == 1 && flipY == 0) {
			encoded = 2;
		} else if (flipX == 0 && flipY == 1) {
			encoded = 1;
		} else if (flipX == 1 && flipY == 1) {
			encoded = 3;
		}
		return (byte) encoded;
	}

	/**
	 * Draws the w by h source region under one of eight transforms, using DirectGraphics flip
	 * flags (8192 horizontal, 16384 vertical) and rotations in degrees. Codes 8462 and 8282 are
	 * the horizontal flip plus 270 and plus 90. Anchor 20 is TOP|LEFT. The caller's clip is
	 * restored afterwards.
	 */
	public static void drawTransformed(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
		if (img == null) return;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		switch (transform) {
		case 0:
			// With a RIGHT|TOP anchor, dstX is the right edge, so the box shifts left by its drawn
			// width. That width is w here and h in the rotated cases 4 to 7, which also swap the
			// clip size.
			int ox0 = anchor == (Graphics.RIGHT | Graphics.TOP) ? w : 0;
			g.setClip(dstX - ox0, dstY, w, h);
			dg.drawImage(img, dstX - ox0 - srcX, dstY - srcY, 20, 0);
			break;

		case 1:
			int ox1 = anchor == (Graphics.RIGHT | Graphics.TOP) ? w : 0;
			g.setClip(dstX - ox1, dstY, w, h);
			dg.drawImage(img, dstX - ox1 - srcX,
					dstY - (img.getHeight() - srcY - h), 20, 16384);
			break;

		case 2:
			int ox2 = anchor == (Graphics.RIGHT | Graphics.TOP) ? w : 0;
			g.setClip(dstX - ox2, dstY, w, h);
			// Flipping the whole image mirrors the source offset. For example, with a 100-wide
			// image, srcX 10 and w 20, the region now starts at 100-10-20 = 70.
			dg.drawImage(img, dstX - ox2 - (img.getWidth() - srcX - w),
					dstY - srcY, 20, 8192);
			break;

		case 3:
			int ox3 = anchor == (Graphics.RIGHT | Graphics.TOP) ? w : 0;
			g.setClip(dstX - ox3, dstY, w, h);
			dg.drawImage(img, dstX - ox3 - (img.getWidth() - srcX - w),
					dstY - (img.getHeight() - srcY - h), 20, 180);
			break;

		case 4:
			int ox4 = anchor == (Graphics.RIGHT | Graphics.TOP) ? h : 0;
			g.setClip(dstX - ox4, dstY, h, w);
			dg.drawImage(img, dstX - ox4 - srcY, dstY - srcX, 20, 8462);
			break;

		case 5:
			int ox5 = anchor == (Graphics.RIGHT | Graphics.TOP) ? h : 0;
			g.setClip(dstX - ox5, dstY, h, w);
			dg.drawImage(img, dstX - ox5 - (img.getHeight() - srcY - h),
					dstY - srcX, 20, 270);
			break;

		case 6:
			int ox6 = anchor == (Graphics.RIGHT | Graphics.TOP) ? h : 0;
			g.setClip(dstX - ox6, dstY, h, w);
			dg.drawImage(img, dstX - ox6 - srcY,
					dstY - (img.getWidth() - srcX - w), 20, 90);
			break;

		case 7:
			int ox7 = anchor == (Graphics.RIGHT | Graphics.TOP) ? h : 0;
			g.setClip(dstX - ox7, dstY, h, w);
			dg.drawImage(img, dstX - ox7 - (img.getHeight() - srcY - h),
					dstY - (img.getWidth() - srcX - w), 20, 8282);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	// Markup: '^' escapes the next tag, '#', '$', '*', '@' start a color, '/' ends it, '&' breaks the line.
	static String[] wrapText(String text, int maxWidth) {
		int lineWidth = 0;
		Vector lines = new Vector();
		String lineStart = null;
		String prefix = null;
		String speedTag;
		if (text.length() > 0
				&& ((speedTag = text.substring(0, 1)).equals("#")
						|| speedTag.equals("$") || speedTag.equals("*") || speedTag
							.equals("@"))) {
			prefix = speedTag;
		}

		boolean carry = false;

		while (GameCanvas.enabled) {
			String line = "";
			lineWidth = 0;
			if (lineStart != null && prefix == null) {
				line = lineStart + line;
			}

			while (text.length() > 0) {
				String lineBackup = line;
				String sym;
				// '^' is kept in the line, and carry makes the next tag character count as plain
				// text, so it neither opens nor closes a color.
				if ((sym = text.substring(0, 1)).equals("^")) {
					carry = true;
				} else if (sym.equals("#")) {
					if (!carry) {
						lineStart = sym;
					} else {
						carry = false;
					}
				} else if (sym.equals("$")) {
					if (!carry) {
						lineStart = sym;
					} else {
						carry = false;
					}
				} else if (sym.equals("*")) {
					if (!carry) {
						lineStart = sym;
					} else {
						carry = false;
					}
				} else if (sym.equals("@")) {
					if (!carry) {
						lineStart = sym;
					} else {
						carry = false;
					}
				} else if (sym.equals("/")) {
					if (!carry) {
						lineStart = null;
					} else {
						carry = false;
					}
				} else if (sym.equals("&")) {
					text = text.substring(1, text.length());
					if (!line.equals("")) {
						lines.addElement(line);
						line = "";
						lineWidth = 0;
					}
					continue;
				}

				String ch = text.substring(0, 1);
				line += ch;
				lineWidth += GameCanvas.font.stringWidth(ch);
				// The character that overflows is undone and left in text, so it starts the next
				// line.
				if (lineWidth > maxWidth) {
					line = lineBackup;
					break;
				}

				text = text.substring(1, text.length());
				prefix = null;
			}

			if (!line.equals("")) {
				lines.addElement(line);
			}

			if (text.length() <= 0) {
				break;
			}
		}

		int count = lines.size();
		String[] result = null;
		if (count > 0) {
			result = new String[count];
			lines.copyInto(result);
		}

		return result;
	}

	/**
	 * Draws the visible window of lines and returns the top index after clamping. visibleLines is
	 * h / (fontHeight+2), capped at the line count, and the top index is clamped to
	 * 0..length-visibleLines. For example, with h 100, fontHeight 12, 10 lines and scroll 5, 7
	 * lines fit and the top becomes 3.
	 */
	public static int drawScrollList(GameCanvas canvas, Graphics g, String[] lines, int scroll, int x, int y, int w, int h, boolean blinking) {
		int saveColor = g.getColor();
		if (lines != null && lines.length != 0) {
			int visibleLines;
			if ((visibleLines = h / (GameCanvas.fontHeight + 2)) > lines.length) {
				visibleLines = lines.length;
			}

			// Scrollbar thumb geometry: a track h-30 high is split into equal per-line steps, and
			// the remainder is split evenly above and below. In the example above the step is 7,
			// so the thumb starts 21 down and is 49 tall.
			int lineH = (h - 30) / lines.length;
			int extra = (h - 30) % lines.length;
			int topIdx = scroll;
			if (scroll > lines.length - visibleLines) {
				topIdx = lines.length - visibleLines;
			}

			if (topIdx < 0) {
				topIdx = 0;
			}

			g.setColor(saveColor);

			for (int i = topIdx; i < topIdx + visibleLines; i++) {
				drawMarkupText(g, lines[i], x + 5,
						y + (i - topIdx) * (GameCanvas.fontHeight + 2) + 5, 0);
			}

			// A 140 by 150 box gets flash markers placed relative to a 176 by 208 area centered on
			// the screen; any other size gets a drawn scrollbar at x+20+w.
			if (w == 140 && h == 150) {
				int flyX = (GameScreen.canvas.screenWidth - 176) / 2 + 176 - 20;
				int flyMinY = (GameScreen.canvas.screenHeight - 208) / 2 + 50;
				int flyMaxY = (GameScreen.canvas.screenHeight - 208) / 2 + 208 - 50;
				GfxEffects.drawFlashLines(g, flyX, flyMinY, 0);
				GfxEffects.drawFlashLines(g, flyX, flyMaxY, 1);
			} else {
				g.setColor(5925747);
				g.drawRect(x + 20 + w - 4, y + 10 + extra / 2, 4, h - 21 - extra);
				g.drawLine(x + 20 + w, y + 13 + extra / 2, x + 20 + w - 4, y
						+ 13 + extra / 2);
				g.drawLine(x + 20 + w, y + h - 14 - extra / 2, x + 20 + w - 4, y
						+ h - 14 - extra / 2);
				g.setColor(11119019);
				g.fillRect(x + 20 + w - 3, y + 15 + extra / 2 + topIdx * lineH,
						3, lineH * visibleLines);
			}

			return topIdx;
		} else {
			return 0;
		}
	}

	/**
	 * Stacks rounded buttons vertically, one per option, and returns the cursor position:
	 * result[0] is fixed and result[1] is the selected button's y, left at 0 when no option
	 * matches. The free height is divided into options+1 gaps, minus 3. For example, h 120, two
	 * options and fontHeight 12 give 24-pixel buttons with 21-pixel spacing.
	 */
	public static int[] drawChoiceButtons(GameCanvas canvas, String[] options, Graphics g, int selected, int x, int y, int w, int h, boolean blinking) {
		int[] result = new int[2];
		int btnH = GameCanvas.fontHeight << 1;
		int btnW = w / 2;
		int spacing = (h - options.length * btnH) / (options.length + 1) - 3;
		int tmpY = y + spacing;

		for (int i = 0; i < options.length; i++) {
			int tmpX = x + (w - (btnW + GameCanvas.cjkCharWidth)) / 2;
			g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
			g.setColor(0);
			g.fillRoundRect(tmpX, tmpY + 5, btnW + GameCanvas.cjkCharWidth, btnH - 10,
					20, 20);
			g.setColor(16776960);
			g.drawRoundRect(tmpX, tmpY + 5, btnW + GameCanvas.cjkCharWidth, btnH - 10, 20, 20);
			if (selected == i && blinking) {
				GfxEffects.drawFlashLines(g, tmpX + 35 - 17 - 10, tmpY + btnH / 2 - 7 + 1, 4);
				GfxEffects.drawFlashLines(g, tmpX - 20 + btnW + 13, tmpY + btnH / 2 - 7 + 1, 3);
			}

			drawOutlinedString(g, options[i], x + (w - GameCanvas.font.stringWidth(options[i])) / 2,
					tmpY + GameCanvas.fontHeight / 2, 3154432, 14327808);
			if (selected == i) {
				result[1] = tmpY + (GameCanvas.fontHeight / 3 << 1) + 5;
			}

			tmpY += spacing + btnH;
		}

		result[0] = x + (w / 5) * 3;
		return result;
	}

	/**
	 * Wraps text to the screen width minus 30 and centers a box (3 + lines) line heights tall. It
	 * draws two single-character choices at the left and right and returns the cursor position:
	 * the left choice when selected is 1, otherwise the right.
	 */
	public static int[] drawConfirmDialog(GameScreen screen, String text, Graphics g, int selected) {
		int[] result = new int[2];
		String[] lines = wrapText(text, screen.canvas.screenWidth - 30);
		g.setClip(0, 0, screen.canvas.screenWidth, screen.canvas.screenHeight);
		g.setColor(0);
		g.fillRoundRect(0, (screen.canvas.screenHeight - (3 + lines.length)
				* screen.lineHeight) / 2, screen.canvas.screenWidth - 1, (3 + lines.length)
				* screen.lineHeight, 20, 20);
		g.setColor(16776960);
		g.drawRoundRect(0, (screen.canvas.screenHeight - (3 + lines.length)
				* screen.lineHeight) / 2, screen.canvas.screenWidth - 1, (3 + lines.length)
				* screen.lineHeight, 20, 20);
		g.setColor(16777215);

		for (int i = 0; i < lines.length; i++) {
			drawMarkupText(
					g,
					lines[i],
					0,
					(screen.canvas.screenHeight - (3 + lines.length) * screen.lineHeight)
							/ 2 + 6 + (screen.lineHeight + 3) * i, 0);
		}

		g.drawString("\u662f", 30, screen.canvas.screenHeight / 2 + lines.length
				* (screen.lineHeight + 3) / 2, 0);
		g.drawString("\u5426", screen.canvas.screenWidth - 30 - screen.charWidth,
				screen.canvas.screenHeight / 2 + lines.length * (screen.lineHeight + 3) / 2, 0);
		result[1] = screen.canvas.screenHeight / 2 + lines.length
				* (screen.lineHeight + 3) / 2 + screen.lineHeight / 2;
		if (selected == 1) {
			result[0] = 32 + screen.charWidth;
		} else {
			result[0] = screen.canvas.screenWidth - 28;
		}

		return result;
	}

	/**
	 * Each color is a row of 13 cells in digitImage: digits 0-9, then '/', '+' and '-'. For
	 * example, "5" in color 2 is frame 31. Negative colors are clamped to 0, and any other
	 * character makes Integer.parseInt throw. clipMode chooses drawTiledRegion, which respects the
	 * current clip, over drawFrameGrid, which resets it.
	 */
	public static void drawDigitString(Graphics g, int x, int y, String s, int color, boolean clipMode) {
		if (color < 0) {
			color = 0;
		}

		int spaces = 0;
		int len = s.length();

		for (int i = 0; i < len; i++) {
			int frame;
			if (s.substring(i, i + 1).equals("/")) {
				frame = 10 + color * 13;
			} else if (s.substring(i, i + 1).equals("+")) {
				frame = 11 + color * 13;
			} else if (s.substring(i, i + 1).equals("-")) {
				frame = 12 + color * 13;
			} else {
				frame = Integer.parseInt(s.substring(i, i + 1)) + color * 13;
			}

			if (clipMode) {
				drawTiledRegion(g, GameScreen.digitImage, x + i * 7, y, 7, 7, frame);
			} else {
				drawFrameGrid(g, GameScreen.digitImage, x + i * 7, y, 7, 7, frame);
			}
		}
	}

	/**
	 * 5 by 8 glyphs. Digits shift by 11 frames per color, for example digit 3 in color 1 is frame
	 * 14, but '/', '+' and '-' use fixed frames whatever the color.
	 */
	public static void drawImageDigitString(Graphics g, Image img, int x, int y, String s, int color, boolean flag) {
		if (color < 0) {
			color = 0;
		}

		int spaces = 0;
		int len = s.length();

		for (int i = 0; i < len; i++) {
			int frame;
			if (s.substring(i, i + 1).equals("/")) {
				frame = 21;
			} else if (s.substring(i, i + 1).equals("+")) {
				frame = 32;
			} else if (s.substring(i, i + 1).equals("-")) {
				frame = 10;
			} else {
				frame = Integer.parseInt(s.substring(i, i + 1)) + color * 11;
			}

			drawFrameGrid(g, img, x + i * 5, y, 5, 8, frame);
		}
	}

	/**
	 * 13 by 14 digit glyphs centered on baseX. For "123", len*13/2 is 19, so drawing starts at
	 * baseX-19.
	 */
	public static void drawCenteredImageDigits(Graphics g, Image img, int baseX, int baseY, String s, int param1, int param2, int param3) {
		int spaces = 0;
		int len = s.length();

		for (int i = 0; i < len; i++) {
			int digit = Integer.parseInt(s.substring(i, i + 1));
			drawFrameGrid(g, img, baseX + i * 13 - len * 13 / 2, baseY, 13, 14,
					digit);
		}
	}

	/**
	 * Text with none of the tag characters is drawn in one call. Otherwise it is drawn character
	 * by character, and tag characters switch the color without being drawn. '/' returns to the
	 * color in effect on entry, which is also restored at the end.
	 */
	static void drawMarkupText(Graphics g, String text, int x, int y, int param) {
		int oldColor = g.getColor();
		if (text.indexOf("#") != -1
				|| text.indexOf("$") != -1
				|| text.indexOf("*") != -1
				|| text.indexOf("/") != -1
				|| text.indexOf("@") != -1
				|| text.indexOf("&") != -1) {
			int len = text.length();
			int drawX = x;

			for (int i = 0; i < len; i++) {
				String sym;
				if ((sym = text.substring(i, i + 1)).equals("^")) {
					// escapeNext is static, so a '^' at the end of one string escapes the first
					// character of the next call.
					escapeNext = true;
				} else if (escapeNext) {
					escapeNext = false;
					g.drawString(sym, drawX, y, 0);
					drawX += GameCanvas.font.stringWidth(sym);
				} else if (sym.equals("&")) {
					// '&' draws two spaces but advances only by the width of "&".
					g.drawString("  ", drawX, y, 0);
					drawX += GameCanvas.font.stringWidth(sym);
				} else {
					boolean isTag = false;
					Graphics gTmp = g;
					int oldColTmp = oldColor;
					String tmpSym = sym;
					if (tmpSym.equals("#")) {
						gTmp.setColor(16711680);
						isTag = true;
					} else if (tmpSym.equals("$")) {
						gTmp.setColor(29853);
						isTag = true;
					} else if (tmpSym.equals("*")) {
						gTmp.setColor(255);
						isTag = true;
					} else if (tmpSym.equals("@")) {
						gTmp.setColor(16711935);
						isTag = true;
					} else if (tmpSym.equals("/")) {
						gTmp.setColor(oldColTmp);
						isTag = true;
					}

					if (!isTag) {
						g.drawString(sym, drawX, y, 0);
						drawX += GameCanvas.font.stringWidth(sym);
					}
				}
			}
		} else {
			g.drawString(text, x, y, 0);
		}

		g.setColor(oldColor);
	}

	/**
	 * Appends to the caller's buffer, so the buffer itself changes, and returns its whole
	 * contents.
	 */
	static String appendToBuffer(StringBuffer buf, String str) {
		buf.append(str);
		return buf.toString();
	}

	static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, boolean flag) {
		// The interior is filled in 9-pixel bands, with the last band holding the remainder. For
		// example, h 30 leaves 26 inside, which gives two full bands and one of 8. The four nested
		// outlines are then drawn over the fill.
		int extra = (h - 4) % 9;
		int rows = (h - 4) / 9 + (extra == 0 ? 0 : 1);

		for (int i = 0; i < rows; i++) {
			int parity = i % 2;
			g.setColor(0);
			if (i == rows - 1 && extra != 0) {
				g.fillRoundRect(x + 2, y + 2 + i * 9, w - 4, extra, 10, 10);
			} else {
				g.fillRoundRect(x + 2, y + 2 + i * 9, w - 4, 9, 10, 10);
			}
		}

		g.setColor(0);
		g.drawRoundRect(x, y, w, h, 10, 10);
		g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
		g.setColor(16776960);//yellow
		g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
		g.setColor(0);
		g.drawRoundRect(x + 3, y + 3, w - 6, h - 6, 10, 10);
	}

	static boolean isInsideCircle(int px, int py, int cx, int cy, int radius) {
		// Strict comparison, so points exactly on the circle are outside.
		return (px - cx) * (px - cx) + (py - cy) * (py - cy) < radius * radius;
	}

	static boolean isInsideSquare16(int sx, int sy, int unused1, int unused2,
			int px, int py) {
		// The bounds are exclusive, so the square's edges and corners never count as inside.
		return px < sx + 16 && px > sx && py < sy + 16 && py > sy;
	}

	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2,
			int w2, int h2) {
		// Strict inequalities: rectangles that only share an edge do not overlap.
		return x2 > x1 - w2 && x2 < x1 + w1 && y2 > y1 - h2
				&& y2 < y1 + h1;
	}

	public static int oppositeFacing(int facing) {
		// Pairs facings 0 and 1, 2 and 3, and so on, by toggling the lowest bit for non-negative
		// values.
		return facing % 2 == 0 ? facing + 1 : facing - 1;
	}

	/**
	 * Rows are separated by ',' and columns by '&'. The comma count sets the row total, and each
	 * row is replaced by splitInts' array of length cols. For example, "1&2,3&4" with cols 2 gives
	 * {{1,2},{3,4}}.
	 */
	public static int[][] parseMatrix(String str, int cols) {
		int rows = 1;
		int startIdx = 0;

		while (GameCanvas.enabled && (startIdx = str.indexOf(",", startIdx)) != -1) {
			rows++;
			startIdx++;
		}

		startIdx = 0;
		int[][] matrix = new int[rows][cols];

		for (int r = 0; r < rows; r++) {
			int endIdx;
			if ((endIdx = str.indexOf(",", startIdx)) == -1) {
				endIdx = str.length();
			}

			matrix[r] = splitInts(str.substring(startIdx, endIdx), cols);
			startIdx = endIdx + 1;
		}

		return matrix;
	}

	/**
	 * Same strict overlap test as rectsOverlap, on Rect fields; a null box never collides.
	 */
	static boolean collides(Rect b1, Rect b2) {
		if (b1 != null && b2 != null) {
			return b2.x > b1.x - b2.width && b2.x < b1.x + b1.width
					&& b2.y > b1.y - b2.height && b2.y < b1.y + b1.height;
		} else {
			return false;
		}
	}

	/**
	 * Draws four copies shifted one pixel up, down, left and right in the outline color, then the
	 * fill on top. The Graphics is left set to fillColor.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x, int y, int fillColor, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x, y - 1, 0);
		g.setColor(fillColor);
		g.drawString(text, x, y, 0);
	}

	/**
	 * Builds a vertical strip from 13 by 10 cells: cell 1 on top, count copies of cell 2, then
	 * cell 3. Cell 0 is drawn last at y+8+extra, so it overlays the others.
	 */
	static void drawPanelColumns(Graphics g, Image img, int x, int y, int count, int extra) {
		drawFrameGrid(g, img, x, y, 13, 10, 1);

		for (int i = 0; i < count; i++) {
			drawFrameGrid(g, img, x, y + 10 + i * 10, 13, 10, 2);
		}

		drawFrameGrid(g, img, x, y + 10 + count * 10, 13, 10, 3);
		drawFrameGrid(g, img, x, y + 8 + extra, 13, 10, 0);
	}

	/**
	 * Counts '&' separators to size the array. A string with none is parsed directly as one value,
	 * so "4&5&6" gives three values and "7" gives {7}.
	 */
	public static int[] parseIntList(String str) {
		int sepCount = 1;
		int idx = 0;

		while (GameCanvas.enabled) {
			if ((idx = str.indexOf("&", idx)) != -1) {
				sepCount++;
				idx++;
			} else {
				if (sepCount == 1) {
					return new int[] { Integer.parseInt(str) };
				}
				break;
			}
		}

		return splitInts(str, sepCount);
	}

	public static int[] splitInts(String str, int count) {
		int start = 0;
		int end = 0;
		int[] result = new int[count];
		int idx = 0;

		while (GameCanvas.enabled) {
			// The last field takes the rest of the string, so any separators left over stay in it
			// and Integer.parseInt rejects them.
			if (idx == count - 1) {
				end = str.length();
			} else {
				end = str.indexOf("&", start);
			}

			result[idx] = Integer.parseInt(str.substring(start, end));
			if (idx == count - 1) {
				break;
			}

			start = end + 1;
			idx++;
		}

		return result;
	}

	/**
	 * Escape state shared by every drawMarkupText call; see the note there.
	 */
	private static boolean escapeNext = false;
}
