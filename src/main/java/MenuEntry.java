public final class MenuEntry {
	public String label;
	public int value;
	public boolean enabled;
	public int[] extras = null;
}
