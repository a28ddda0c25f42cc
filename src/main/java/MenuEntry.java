/**
 * Mutable record for one menu entry: label, stage number, finished flag and optional kill target
 * list.
 */
public final class MenuEntry {
	public String label;
	public int stage;
	public boolean finished;
	public int[] killTarget = null;
}
