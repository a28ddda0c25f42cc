public final class MenuData {
	public static MenuEntry[] entries;
	public static int selectedIndex;
	public static int count;
}
