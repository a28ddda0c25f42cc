/**
 * 矩形区域:动画帧的身体/攻击框,以及地图脚本的触发区域(#rectArea)
 */
public final class Rect {
	public int id;
	public int x;
	public int y;
	public int width;
	public int height;
	public int dir;

	public Rect() {
	}

	/**
	 * id and dir stay zero here; only the four box values are set.
	 */
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
