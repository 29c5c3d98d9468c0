/*
 * Supplies the endpoints, merchant id, service password and timeouts for one environment, which is
 * fixed in code. Each getter switches on that environment, and the service, config and terms URLs
 * are then replaced when the mobilporto.server system property is set. A static initializer reads
 * the installed package's version name through the MobilPortoApp singleton and turns it into
 * versionNumber. The class must therefore not be loaded before MobilPortoApp.onCreate has set its
 * instance.
 */
package dk.melvivan.android.mobilporto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Static class.
 * Hold hard coded configs.
 * The executing app version is pulled from the manifest
 *
 */
public class AppConfig {

	/**
	 * Stays 1 when the package lookup fails. Otherwise it holds the number built from the manifest
	 * version in the static block.
	 */
	public static int versionNumber = 1;
	public enum Environment { STAGING, PRODUCTION, SEMIPROD }
	
	/**
	 * Every switch below reads this value, and so does passwordTimeoutMillis while the class
	 * initializes, so changing it retargets all URLs, credentials and log levels at once.
	 */
	private static final Environment environment = Environment.PRODUCTION;
	
	/**
	 * Both values are in milliseconds and are applied to the RpcClient in MobilPortoApp.onCreate.
	 */
	public static int connectTimeout = 20 * 1000;
	public static int readTimeout = 45 * 1000;
	public static int maxRetries = 3;
	public static int codeValiditySeconds = 60 * 60;
	public static int cacheMaxAgeSeconds = 24 * 60 * 60;
	public static int defaultTimeoutSeconds = 60 * 60;
	public static String stagingConfigUrl = "https://config.example/porto/test/config.v4.json";
	public static String productionConfigUrl = "https://config.example/porto/config.v4.json";
	// Points the service, config and terms URLs at another server when set, e.g. -Dmobilporto.server=http://127.0.0.1:8080
	public static String localServerUrl = System.getProperty("mobilporto.server");
	public static String hashSecret = "HASH_SECRET_PLACEHOLDER";

	/**
	 * Evaluated once at class load: 3,600,000 ms in production and 180,000 ms otherwise.
	 * MobilPortoApp.mustPromptForCardPassword compares the time since the saved code timestamp
	 * against it.
	 */
	public static int passwordTimeoutMillis = (isProduction()) ? 60 * 60 * 1000 : 3 * 60 * 1000;
	// ===================================================================================
	
	public static String getMerchantId() {
		String mid = "APPDK0000000000"; //default => staging
		
		switch(environment) { 
			case STAGING:
				mid = "APPDK0000000000";
				break;
			case PRODUCTION:
				mid = "YOUR_MERCHANT_ID";
				break;
			case SEMIPROD:
				mid = "YOUR_MERCHANT_ID";
				break;
		}
		return mid;
	}
	
	public static String getEnvironmentName() {
		return environment.toString();
	}
	
	public static boolean isProduction() {
		return (environment == Environment.PRODUCTION);
	}
	
	public static String getTermsUrl() {
		String url = "https://postage.example:444/_layouts/Digitalpostage/terms.aspx?platform=android";

		switch(environment) {
			case STAGING:
				url = "https://postage.example:444/_layouts/Digitalpostage/terms.aspx?platform=android";
				break;
			case PRODUCTION:
				url = "https://postage.example/_layouts/Digitalpostage/terms.aspx?platform=android";
				break;
			case SEMIPROD:
				url = "https://postage.example:444/_layouts/Digitalpostage/terms.aspx?platform=android";
				break;
		}
		// The override replaces the whole URL, path included, so a local server must serve
		// terms.aspx at its root.
		if (localServerUrl != null) url = localServerUrl + "/terms.aspx?platform=android";

		return url;
	}

	public static String getServiceUrl() {
		String url = "https://postage.example:444/_layouts/DigitalPostageWS/DigitalPostage.asmx";
		
		switch(environment) {
			case STAGING:
				url = "https://postage.example:444/_layouts/DigitalPostageWS/DigitalPostage.asmx";
				break;
			case PRODUCTION:
				url = "https://postage.example/_layouts/DigitalPostageWS/DigitalPostage.asmx";
				break;
			case SEMIPROD:
				url = "https://postage.example:444/_layouts/DigitalPostageWS/DigitalPostage.asmx";
				break;
		}
		if (localServerUrl != null) url = localServerUrl + "/DigitalPostage.asmx";

		return url;
	}
	
	public static String getConfigUrl() {
		// SEMIPROD shares the staging config URL, while its service and terms URLs match staging's
		// host and port.
		String url = stagingConfigUrl; //default
		
		switch(environment) {
			case STAGING:
				url = stagingConfigUrl;
				break;
			case PRODUCTION:
				url = productionConfigUrl;
				break;
			case SEMIPROD:
				url = stagingConfigUrl;
				break;
		}
		if (localServerUrl != null) url = localServerUrl + "/config.v4.json";

		return url;
	}
	
	public static String getServicePassword() {
		String pass = "TEST_SERVICE_PASSWORD_PLACEHOLDER"; //staging is default
		
		switch(environment) {
			case STAGING:
				pass = "TEST_SERVICE_PASSWORD_PLACEHOLDER";
				break;
			case PRODUCTION:
				pass = "SERVICE_PASSWORD_PLACEHOLDER";
				break;
			case SEMIPROD:
				pass = "TEST_SERVICE_PASSWORD_PLACEHOLDER";
				break;
		}

		return pass;
		
	}
	
	static {
		// Runs on the first use of the class and dereferences the singleton, so getInstance must
		// already return the running application.
		Context ctx = MobilPortoApp.getInstance().getApplicationContext();
		
		String pName = ctx.getPackageName();
		PackageManager pm = ctx.getPackageManager();
		
		try {
			PackageInfo pi = pm.getPackageInfo(pName, 0);
			String version = pi.versionName;
			// split takes a regex, so the dot is escaped. For example, "2.3.15" gives 15 + 3*100 +
			// 2*10000 = 20315.
			String[] numbers = version.split("\\.");
			// major * 10000 + minor * 100 + patch
			int calcVersion = Integer.parseInt(numbers[2]) 
				+ (Integer.parseInt(numbers[1]) * 100)
				+ (Integer.parseInt(numbers[0]) * 10000);
			
			Log.d("MPORTO.APPCONFIG", "versionnumber is "+calcVersion);
			// Assigned only after all three parts have parsed, so a failed lookup leaves the
			// default in place.
			versionNumber = calcVersion;
			
		} catch (PackageManager.NameNotFoundException e) {
			//ignore, default to  version 1.
		}
	}
}
