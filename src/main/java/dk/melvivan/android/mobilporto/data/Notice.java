package dk.melvivan.android.mobilporto.data;

/**
 * The PlaceOrder answer. Gets its creation time in milliseconds from Timestamped.
 */
public class Notice extends Timestamped {
	public String transactionId = null;
	public String terminalUrl = null;
}
