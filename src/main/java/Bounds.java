/**
 * Plain record of an id, tile set, source offset, size and flips.
 */
public final class Bounds {

	public short id, tileSetId, srcX, srcY;

	public byte flipY;

	public byte width;

	public byte height; 

	public byte flipX;
}
