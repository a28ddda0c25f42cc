/**
 * 地图上的箱子与掉落物
 * kind 0 = 掉落物品(value 类别, itemId 编号), 1 = 掉落金钱(value 数额), 2 = 宝箱(value 类别, itemId 编号, count 数量)
 */
public final class Box {
	public int kind;
	public int x;
	public int y;
	public int value;
	public int itemId;
	public int index = -1; // 宝箱在地图脚本中的序号
	public int count = 1;

	/**
	 * value and itemId stay 0, index -1 and count 1 until set.
	 */
	public Box(int kind, int x, int y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
	}
}
