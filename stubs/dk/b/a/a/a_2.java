package dk.b.a.a;

/**
 * Stand-in for the MobilePay SDK (shrunk name as the app calls it): how a payment is captured.
 */
public enum a_2 {
	RESERVE
}
