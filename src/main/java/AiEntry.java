/**
 * 怪物 AI 表项,由 ConfigLoader.loadAiEntries 从 /option/ai.txt 读入
 */
public final class AiEntry {
	/**
	 * Plain fields that keep Java defaults, 0 or false, until the loader assigns them.
	 */
	public int behavior;
	public int iq;
	public int sight;
	public int attackRange;
	public boolean magicAttack;
	public boolean selfAttack;
	public boolean fly;
	public boolean stationary;
}
