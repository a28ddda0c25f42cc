/**
 * 技能定义,由 SkillManager.load 从 /option/magic.txt 读入
 */
public final class SceneInfo {
	public int id;
	public String name;
	public boolean sorted = true; // 放入第二个技能对象列表
	public int imageId;
	public int minLevel;
	public int rank;
	public int rankId;
	public int[] needIds = null; // 前置技能(上一层的 rankId)
	public byte aniId;
	public int type; // -1 为被动技能
	public int area;
	public int hurt;
	public int effect;
	public int[] hurtBonus = new int[3];
	public int cost;
	public int costType; // 0 消耗血量, 否则消耗魔力
	public int delay;
	public String intro;
}
