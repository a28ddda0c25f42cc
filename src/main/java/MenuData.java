/**
 * Static shared table of menu entries, with an id offset and a count.
 */
public final class MenuData {
	public static MenuEntry[] entries;
	public static int idOffset;
	public static int count;
}
