/*
 * Checked exception that AppConfig throws, wrapping the JSONException, when its version or android
 * entry can't be read.
 */
package dk.melvivan.android.mobilporto.config;

public class ConfigException extends Exception {

	public ConfigException() {
		super();
	}

	public ConfigException(String detailMessage) {
		super(detailMessage);
	}

	public ConfigException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
