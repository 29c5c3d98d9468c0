package dk.melvivan.android.mobilporto.data;

/**
 * The GetAppVersion answer: supported versions and which payment methods are switched off. A plain
 * holder with no behaviour of its own.
 */
public class AppPreferences {
	public String name = null;
	public long minVersion = 0;
	public long maxVersion = 0;
	public boolean disabled = false;
	public boolean mobilePayDisabled = false;
	public boolean creditCardDisabled = false;
	public String message = null;
}
