package dk.b.a.a.a;

/**
 * Stand-in for the MobilePay SDK (shrunk name as the app calls it): a failed payment.
 */
public class a_2 {
	private final int code;
	private final String text;

	public a_2(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int a() {
		return code;
	}

	public String b() {
		return text;
	}
}
