public final class Bounds {

	public short left, top, right, bottom;

	public byte state;

	public byte dirX;

	public byte dirY; 

	public byte frame;
}
