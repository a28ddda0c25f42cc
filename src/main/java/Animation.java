/*
 * Loads a binary animation sheet from a resource into parallel short arrays and draws its frames.
 * load reads, in a fixed order, a header check, image paths relative to the sheet's directory,
 * image regions (parts), frames built from placed parts, and sequences of frame ids; computeBounds
 * then derives a width and height for each frame. Callers pick a frame by animation index and a
 * position within that animation's sequence. draw, getBounds, getOffsetRect and getFrameRect all
 * turn an animation index past the end, or a frame index past its sequence, into 0 before the
 * lookup.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	/**
	 * Decoded images, one slot per path, filled lazily by draw; a null slot means not loaded yet.
	 */
	private Image[] images = null;
	private int imageCount = 1;
	private String[] imagePaths = null;
	/**
	 * One row per image region: [source x, source y, width, height, image index]; load reads the
	 * image index first but stores it in slot 4.
	 */
	private short[][] parts = null;
	/**
	 * Per frame: four byte bounds (min x, min y, max x, max y) read by getFrameRect, then four
	 * short bounds read by getOffsetRect.
	 */
	private short[][] frames = null;
	/**
	 * Per frame, its placed parts as [part index, x offset, y offset, transform code 0 to 7].
	 */
	private short[][][] frameParts = null;
	/**
	 * Per animation, the frame ids it plays in order; sequences[anim][frame] indexes frames,
	 * frameParts and bounds.
	 */
	public short[][] sequences = null;
	/**
	 * Per frame, [width, height] of the area its parts cover, filled by computeBounds.
	 */
	private int[][] bounds = null;

	/**
	 * Loads at once; a failed load only prints a message and leaves the arrays null or partly
	 * filled.
	 */
	public Animation(String path) {
		path.indexOf("yan.ani");
		load(this, path);	
	}
	
	static void clearData(Animation ani) {
		if (ani == null) {
			return;
		}
		ani.images = null;
		ani.imagePaths = null;
		ani.parts = null;
		ani.frames = null;
		ani.frameParts = null;
		ani.sequences = null;
	}
	
	/**
	 * A null sheet yields 0, so Sprite's frame stepping sees an empty sequence rather than failing
	 * here.
	 */
	static int getSequenceLength(Animation ani, int anim) {
		if (ani == null) {
			return 0;
		}
		return ani.sequences[anim].length;
	}

	/**
	 * Each part's transform code from the file is turned into the code passed to
	 * RenderHelper.drawTransformed, plus a shift of minus the part's width (part[2]) or height
	 * (part[3]) on the axes the transform moves the region across. With mirror set, the code is
	 * swapped with a partner, the part's x offset is negated and the region is anchored at its
	 * right edge, so the frame reflects around x.
	 */
	public static void draw(Animation ani, Graphics g, int x, int y, int anim, int frame, boolean mirror) {
		if (ani == null) {
			return;
		}
		if (anim >= ani.sequences.length) {
			anim = 0;
		}
		if (frame > ani.sequences[anim].length - 1) {
			frame = 0;
		}
		int frameId = ani.sequences[anim][frame];
		int offsetX = 0;
		int offsetY = 0;
		for (int i = 0; i < ani.frameParts[frameId].length; i++) {
			int flipOffsetX = 0;
			int flipOffsetY = 0;
			short[] framePart = ani.frameParts[frameId][i];
			short[] part = ani.parts[framePart[0]];
			int transform = 0;
			// Odd codes other than 7 use the height as the x shift and the width as the y shift,
			// since those transforms swap the region's axes.
			switch (framePart[3]) {
				case 0:
					transform = 0;
					break;
				case 1:
					transform = 5;
					flipOffsetX = -part[3];
					break;
				case 2:
					transform = 3;
					flipOffsetX = -part[2];
					flipOffsetY = -part[3];
					break;
				case 3:
					transform = 6;
					flipOffsetY = -part[2];
					break;
				case 4:
					transform = 2;
					flipOffsetX = -part[2];
					break;
				case 5:
					transform = 7;
					flipOffsetX = -part[3];
					flipOffsetY = -part[2];
					break;
				case 6:
					transform = 1;
					flipOffsetY = -part[3];
					break;
				case 7:
					transform = 4;
					break;
			}
			Image img;
			// The first use of an image loads it from its stored path and caches it for later
			// frames.
			if ((img = ani.images[part[4]]) == null) {
				ani.images[part[4]] = RenderHelper.loadImage(ani.images[part[4]], ani.imagePaths[part[4]]);
				img = ani.images[part[4]];
			}
			if (mirror) {
				// Codes swap in the pairs 0 and 2, 1 and 3, 4 and 5, 6 and 7.
				switch (transform) {
					case 0:
						transform = 2;
						break;
					case 1:
						transform = 3;
						break;
					case 2:
						transform = 0;
						break;
					case 3:
						transform = 1;
						break;
					case 4:
						transform = 5;
						break;
					case 5:
						transform = 4;
						break;
					case 6:
						transform = 7;
						break;
					case 7:
						transform = 6;
						break;
				}
				RenderHelper.drawTransformed(g, img, part[0], part[1], part[2], part[3], transform, -framePart[1] + x + flipOffsetX, framePart[2] + y + flipOffsetY, Graphics.RIGHT | Graphics.TOP);
			} else {
				RenderHelper.drawTransformed(g, img, part[0], part[1], part[2], part[3], transform, framePart[1] + x + flipOffsetX, framePart[2] + y + flipOffsetY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Any exception, such as a stream that ends early, prints the path, closes the stream and
	 * returns false; fields set before the failure stay set.
	 */
	private static boolean load(Animation ani, String path){
		InputStream is = null;
		try{
			is = "a".getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			String parentPath = RenderHelper.parentPath(path);
			boolean valid = true;
			byte[] fileType = new byte[]{74,65,67,75};//JACK
            		byte[] fileVersion = new byte[]{48,49,48};//010
            		// Seven header bytes: the first four are compared with fileType, the next
            		// three with fileVersion, and any single mismatch rejects the sheet.
            		byte[] buffer = new byte[7];
			dis.read(buffer);
            		for (int i = 0; i < fileType.length; i++) {
                		if (fileType[i] != buffer[i]) {
                    			valid = false;
                    		}
            		}
            		for (int i = 0; i < fileVersion.length; i++) {
                		if (fileVersion[i] != buffer[i + 4]){
                    			valid = false;
                    		}
            		}
            		if (!valid){
                		System.out.println("not this ani type");
                		is.close();
                		return false;
            		}
			ani.imageCount = dis.readByte();
			ani.images = new Image[ani.imageCount];
			ani.imagePaths = new String[ani.imageCount];
			for (int i = 0; i < ani.imageCount; i++) {
				String imagePath = dis.readUTF();
				// Stored paths are relative to the sheet, so each gets the sheet's parent path as
				// a prefix.
				ani.imagePaths[i] = new StringBuffer(String.valueOf(parentPath)).append(imagePath).toString();
			}
			// read() gives an unsigned byte, so part counts, per-frame part counts, sequence
			// counts and sequence lengths are limited to 255; only the frame count is a short.
			ani.parts = new short[dis.read()][5];
			for (int i = 0; i < ani.parts.length; i++) {
				ani.parts[i][4] = dis.readByte();
				ani.parts[i][0] = dis.readShort();//sx
				ani.parts[i][1] = dis.readShort();//sy
				ani.parts[i][2] = dis.readShort();//sw
				ani.parts[i][3] = dis.readShort();//sh
			}
			ani.frames = new short[dis.readShort()][8];
			ani.frameParts = new short[ani.frames.length][][];
			for (int i = 0; i < ani.frames.length; i++) {
				ani.frames[i][0] = dis.readByte();//minx
				ani.frames[i][1] = dis.readByte();//miny
				ani.frames[i][2] = dis.readByte();//maxx
				ani.frames[i][3] = dis.readByte();//maxy
				ani.frames[i][4] = dis.readShort();//ptminx
				ani.frames[i][5] = dis.readShort();//ptminy
				ani.frames[i][6] = dis.readShort();//ptmaxx
				ani.frames[i][7] = dis.readShort();//ptmaxy
				ani.frameParts[i] = new short[dis.read()][4];
				for (int j = 0; j < ani.frameParts[i].length; j++) {
					ani.frameParts[i][j][0] = dis.readShort();//part index
					ani.frameParts[i][j][1] = dis.readShort();//x
					ani.frameParts[i][j][2] = dis.readShort();//y
					ani.frameParts[i][j][3] = dis.readByte();//transform
				}
			}
			ani.sequences = new short[dis.read()][];
			for (int i = 0; i < ani.sequences.length; i++) {
				ani.sequences[i] = new short[dis.read()];
				for (int j = 0; j < ani.sequences[i].length; j++) {
					ani.sequences[i][j] = dis.readShort();
				}
			}
			// Bounds need both parts and frameParts, so they are computed only after everything is
			// read.
			computeBounds(ani);
			dis.close();
			is.close();
			System.gc();
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer("ani load error ").append(path).toString());
			try {
				if (is != null)
					is.close();
			} catch (Exception ex) {
			}
			return false;
		}
	}
	
	/**
	 * For each frame, finds the lowest and highest x and y its parts reach, using the same shifts
	 * as draw, and keeps only the spans. Example: a part 10 wide and 20 high placed at x 5 with
	 * code 1 is shifted by -20, so it covers x -15 to 5, a span of 20. A frame with no parts keeps
	 * the starting values and gets -1998 for both spans.
	 */
	private static void computeBounds(Animation ani) {
		ani.bounds = new int[ani.frameParts.length][2];
		for (int i = 0; i < ani.bounds.length; i++) {
			int minX = 999;
			int minY = 999;
			int maxX = -999;
			int maxY = -999;
			for (int j = 0; j < ani.frameParts[i].length; j++) {
				short[] framePart = ani.frameParts[i][j];
				int offsetX = 0;
				int offsetY = 0;
				short[] part = ani.parts[framePart[0]];
				switch (framePart[3]) {
					case 1:
						offsetX = -part[3];
						break;
					// Case 2 falls through into case 6, so it gets the width shift on x and the
					// height shift on y, as in draw.
					case 2:
						offsetX = -part[2];
					case 6:
						offsetY = -part[3];
						break;
					case 3:
						offsetY = -part[2];
						break;
					case 4:
						offsetX = -part[2];
						break;
					case 5:
						offsetX = -part[3];
						offsetY = -part[2];
						break;
					case 0:
				}
				if (framePart[1] + offsetX < minX) {
					minX = framePart[1] + offsetX;
				}
				if (framePart[2] + offsetY < minY) {
					minY = framePart[2] + offsetY;
				}
				// Odd codes swap the part's width and height when measuring its far edge.
				if (framePart[1] + (framePart[3] % 2 == 1 ? part[3] : part[2]) + offsetX > maxX) {
					maxX = framePart[1] + (framePart[3] % 2 == 1 ? part[3] : part[2]) + offsetX;
				}
				if (framePart[2] + (framePart[3] % 2 == 1 ? part[2] : part[3]) + offsetY > maxY) {
					maxY = framePart[2] + (framePart[3] % 2 == 1 ? part[2] : part[3]) + offsetY;
				}
			}
			ani.bounds[i][0] = maxX - minX;
			ani.bounds[i][1] = maxY - minY;
		}
	}

	/**
	 * Null for a null sheet, and also when the bounds lookup throws.
	 */
	static int[] getBounds(Animation ani, int anim, int frame) {
		if (ani == null) {
			return null;
		}
		if (anim >= ani.sequences.length) {
			anim = 0;
		}
		if (frame >= ani.sequences[anim].length) {
			frame = 0;
		}
		int[] bounds = null;
		try {
			bounds = ani.bounds[ani.sequences[anim][frame]];
		} catch (Exception e) {}
		return bounds;
	}

	/**
	 * Slots 4 to 7 give a rectangle relative to the sprite's position; both sizes being zero
	 * returns null, which callers treat as no such area.
	 */
	static Rect getOffsetRect(Animation ani, int anim, int frame) {
		if (ani == null) {
			return null;
		}
		if (anim >= ani.sequences.length) {
			anim = 0;
		}
		if (frame >= ani.sequences[anim].length) {
			frame = 0;
		}
		int frameId = ani.sequences[anim][frame];
		int offsetX = ani.frames[frameId][4];
		int offsetY = ani.frames[frameId][5];
		int width = ani.frames[frameId][6] - ani.frames[frameId][4];
		int height = ani.frames[frameId][7] - ani.frames[frameId][5];
		Rect rect = new Rect(offsetX, offsetY, width, height);
		rect.x = offsetX;
		rect.y = offsetY;
		rect.width = width;
		rect.height = height;
		if (rect.width == 0 && rect.height == 0) {
			return null;
		}
		return rect;
	}

	/**
	 * Same as getOffsetRect but from the byte bounds in slots 0 to 3, and without a null check on
	 * the sheet.
	 */
	public static Rect getFrameRect(Animation ani, int anim, int frame) {
		if (anim >= ani.sequences.length) {
			anim = 0;
		}
		if (frame >= ani.sequences[anim].length) {
			frame = 0;
		}
		int frameId = ani.sequences[anim][frame];
		int offsetX = ani.frames[frameId][0];
		int offsetY = ani.frames[frameId][1];
		int width = ani.frames[frameId][2] - ani.frames[frameId][0];
		int height = ani.frames[frameId][3] - ani.frames[frameId][1];
		Rect rect = new Rect(offsetX, offsetY, width, height);
		rect.x = offsetX;
		rect.y = offsetY;
		rect.width = width;
		rect.height = height;
		if (rect.width == 0 && rect.height == 0) {
			return null;
		}
		return rect;
	}
	
}
