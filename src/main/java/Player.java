/**
 * 存档中记录的统计数据,以及技能释放时的冲击画面标志
 */
public final class Player {
	/**
	 * Every counter is static, so the whole program shares one set, each starting at zero.
	 */
	static int killCount;
	static int deathCount;
	static int escapeCount;
	static int battleCount;
	static int questCount;
	static int stepCount;
	static int saveCount;
	static int restCount;
	static boolean impactActive = false;
}
