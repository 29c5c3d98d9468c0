package dk.melvivan.android.mobilporto.data;

/**
 * Plain settings holder with no behaviour of its own.
 */
public class AppPreferences {
	public String name = null;
	public long createdAt = 0;
	public long expiresAt = 0;
	public boolean autoSave = false;
	public boolean notify = false;
	public boolean dirty = false;
	public String locale = null;
}
