package dk.mobilepay.sdk.core;

import dk.melvivan.payment.model.Transaction;
import dk.mobilepay.sdk.core.model.FailureResult;

/**
 * Stand-in for the MobilePay SDK: receives a payment's result.
 */
public interface ResultCallback {
	/** The payment went through. */
	void onSuccess(Transaction success);

	/** The payment failed. */
	void onFailure(FailureResult failure);

	/** The user cancelled the payment. */
	void onCancel();
}
