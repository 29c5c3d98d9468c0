package dk.melvivan.android.mobilporto.data;

/**
 * Gets its creation time in milliseconds from Timestamped.
 */
public class Notice extends Timestamped {
	public String title = null;
	public String body = null;
}
