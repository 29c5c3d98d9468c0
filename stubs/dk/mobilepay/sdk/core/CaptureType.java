package dk.mobilepay.sdk.core;

/**
 * Stand-in for the MobilePay SDK: how a payment is captured.
 */
public enum CaptureType {
	RESERVE
}
