package dk.b.a.a;

import dk.melvivan.payment.model.Transaction;

/**
 * Stand-in for the MobilePay SDK (shrunk name as the app calls it): receives a payment's result.
 */
public interface d {
	/** The payment went through. */
	void a(Transaction success);

	/** The payment failed. */
	void a(dk.b.a.a.a.a_2 failure);

	/** The user cancelled the payment. */
	void a();
}
