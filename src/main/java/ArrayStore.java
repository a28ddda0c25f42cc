/**
 * Holds one static RecordInfo array that any class in its package can read or replace.
 */
public final class ArrayStore {
	/**
	 * Has no initializer, so it stays null until some caller assigns an array.
	 */
	static RecordInfo[] entries;
}
