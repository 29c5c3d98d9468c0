package dk.melvivan.android.mobilporto.config;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application config is a singleton that can be initialized with json.
 */
public class AppConfig implements Serializable {

	private JSONObject json = null;
	private JSONObject androidConfig = null;
	private int version = -1;

	private static AppConfig instance = null; 
	
	/**
	 * Empty config: version stays -1 and mobile pay counts as allowed.
	 */
	public AppConfig() {
	}
	
	/**
	 * A null json still becomes the instance. A missing or mistyped "version" or "android" throws
	 * before the assignment, so the previous instance is kept.
	 */
	public AppConfig(JSONObject json) throws ConfigException {
		this.json = json;
		if (json != null) {
			try {
				version = json.getInt("version");
				androidConfig = json.getJSONObject("android");
				
			} catch (JSONException e) {
				throw new ConfigException("Unable to obtain version from json", e);
			}
		}
		instance = this;
	}

	/**
	 * Obtain the singleton instance. An empty config is created if none exists yet.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}	
	
	/**
	 * Check whether the instance is created.
	 */
	public static boolean isCreated() {
		return instance != null;
	}

	public int getVersion() {
		return version;
	}
	
	public boolean isMobilePayAllowed() {
		// Allowed unless the android config is present and does not enable it
		boolean mobilePayAllowed = true;
		if (androidConfig != null) {
			try {
				if (androidConfig.has("allow_mobile_pay")) {
					// A value that is not a boolean throws, and the result then stays true.
					mobilePayAllowed = androidConfig.getBoolean("allow_mobile_pay");
				} else {
					mobilePayAllowed = false;
				}
			} catch (JSONException e) {
				// ignore
			}
		}
		return mobilePayAllowed;
	}

	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("jsong :");
		if (json == null) {
			sb.append("<null>");
		} else {
			sb.append(json.toString());
		}
		return sb.toString();
		
	}
	
}
