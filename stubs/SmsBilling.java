/**
 * Stand-in for the phone's SMS billing service: nothing is sent.
 * It answers unpaid; only a test's own call to setPaid may make it answer paid.
 */
public final class SmsBilling {
	private static boolean paid = false;

	static boolean send(String number, String text) {
		return paid;
	}

	public static void setPaid(boolean value) {
		paid = value;
	}
}
