/**
 * 矩形区域:动画帧的身体/攻击框,以及地图脚本的触发区域(#rectArea)
 */
public final class Bounds2 {
	public int id;
	public int x;
	public int y;
	public int width;
	public int height;
	public int dir;

	public Bounds2() {
	}

	public Bounds2(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
