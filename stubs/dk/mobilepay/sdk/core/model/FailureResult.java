package dk.mobilepay.sdk.core.model;

/**
 * Stand-in for the MobilePay SDK: a failed payment.
 */
public class FailureResult {
	private final int errorCode;
	private final String errorMessage;

	public FailureResult(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
