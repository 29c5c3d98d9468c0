/*
 * The system creates this Application subclass before any activity. onCreate publishes the static
 * instance, which AppConfig's static initializer and other code reach through getInstance. It then
 * builds the AppState, the AppSession and the list of active activities. The password checks
 * combine the AppState code timestamp and saved hash with AppConfig.passwordTimeoutMillis and the
 * session's restart flag.
 */
package dk.melvivan.android.mobilporto;

import android.app.Application;
import android.util.DisplayMetrics;
import android.util.Log;

import lib.common.util.log.Logger;

import dk.mobilepay.sdk.core.MobilePayInstaller;
import dk.melvivan.android.mobilporto.activities.BaseActivity;
import dk.melvivan.android.mobilporto.data.StorageDao;
import dk.melvivan.network.ConfigRequest;
import dk.melvivan.network.RpcClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton.
 * Holds our "global" states.
 * Also used to hold currently active activities.
 * Note: Needs to be declared in the manifest file.
 */
public class MobilPortoApp extends Application {

	// Encapsulate references to various states in different classes...
	public int screenDensity = 0;
	/**
	 * Null until onCreate runs.
	 */
	private static MobilPortoApp instance = null;
	private AppState appState = null;
	private AppSession sessionState = null;
	private StorageDao cardStore = null;
	/**
	 * Null until onCreate. addActivity and removeActivity rely on it being set, while
	 * getActivityCount returns 0 when it is null.
	 */
	public List<BaseActivity> activeActivities;
	private boolean needsSelectionReset = true;
	
	//=========== properties and constructors
	public static MobilPortoApp getInstance() {
		return instance;
	}
	
	//=========== private methods
	private void resolveScreenDensity() {
		
		Logger.debug("MPORTO.APP", "resolveScreenDensity");
		final DisplayMetrics disp = getResources().getDisplayMetrics();

		// Maps the density buckets 120, 160, 240, 320 and 480 dpi to 1, 2, 3, 3 and 3. Any other
		// value, such as 213 or 640, gives 0.
		switch(disp.densityDpi) {
			case DisplayMetrics.DENSITY_LOW: //120 (ldpi)
				screenDensity = 1;
				break;
			case DisplayMetrics.DENSITY_MEDIUM: // 160 (mdpi)
				screenDensity = 2;
				break;
			case DisplayMetrics.DENSITY_HIGH: // 240 (hdpi)
				screenDensity = 3;
				break;
			case DisplayMetrics.DENSITY_XHIGH: // 320 (xhdpi)
				screenDensity = 3;
				break;
			case DisplayMetrics.DENSITY_XXHIGH: // 480 (xxhdpi)
				screenDensity = 3;
				break;
			default:
				screenDensity = 0;
				break;
		}
		Logger.debug("MPORTO.APP", "screen density is set to "+screenDensity);
	}

	private void initHooks() {
		
	}
	
	//=========== methods for other classes
		
		
	public void addActivity(BaseActivity atc)  {
		// The contains check keeps each activity in the list once, so the count is the number of
		// distinct activities.
		if(!activeActivities.contains(atc)) {
			activeActivities.add(atc);
		}
	}
	
	public void setNeedsSelectionReset(boolean reset) {
		this.needsSelectionReset = reset;
	}
	
	public int getActivityCount() {
		return (activeActivities == null) ? 0 : activeActivities.size();
	}
	
	public void removeActivity(BaseActivity atc) {
		if(activeActivities.contains(atc)) {
			activeActivities.remove(atc);
		}
	}
	
	public AppSession getSessionState() {
		return this.sessionState;
	}
	
	public StorageDao getCardStore() {
		
		// Created on the first call and reused afterwards.
		if(cardStore == null) {
			cardStore = new StorageDao();
		}
		
		return cardStore;
	}
	
	public ConfigRequest newWebClient() {
		return new ConfigRequest(AppConfig.getConfigUrl(), getApplicationContext(), "utf-8");
	}
	public boolean isQuickVariant() {
		return sessionState.isQuickVariant();
	}
	
	public AppState getAppState() {
		return appState;
	}
	
	/**
	 * For example, after setCode at time t, a call at t plus 30 minutes gives a diff of 1,800,000
	 * ms. In production that is within 3,600,000, so the method returns false. onCreate sets the
	 * timestamp to 0, which makes diff the full epoch time, so it returns true until a code is
	 * set.
	 */
	public boolean mustPromptForCardPassword() {
		Logger.debug("MPORTO.APP", "needToAskForCardPassword????");
		boolean yes = true;
		long tstamp = getAppState().getCodeTimestamp();
		long now = System.currentTimeMillis();
		long diff = now - tstamp;
		
		if(diff <= AppConfig.passwordTimeoutMillis) {
			yes = false;
		}
		
		Logger.debug("MPORTO.APP", "diff is: "+diff+" returning "+yes);

		return yes;
	}
	
	public boolean isCardWipePending() {
		boolean restarting = getSessionState().isRestarting();
		boolean wipeRequested = appState.shouldWipeCreditCards();
		
		return (restarting && wipeRequested);
		
	}
	
	public boolean mustSpecifyCardPassword() {
		boolean restarting = getSessionState().isRestarting();
		// getSavedHash also returns null when no tries are left, so a used-up code counts as no
		// password.
		boolean hasPassword = (getAppState().getSavedHash() != null);

		return (restarting && !hasPassword);
	}
	
	public boolean needsSelectionReset() {
		return this.needsSelectionReset;
	}
	
	public boolean isMobilePayInstalled() {
		return MobilePayInstaller.getInstance().isMobilePayInstalled(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("MPORTO.APP", "onCreate called");
		// Must come before the first AppConfig access below, because AppConfig's static block
		// reads getInstance.
		instance = this;
		PortoTextFormatter.initialize(this);
		Logger.enabled = true;
		// Production logs only errors; every other environment logs from debug level up.
		Logger.level = AppConfig.isProduction() ? Log.ERROR : Log.DEBUG;
		
		Logger.debugBuild = !AppConfig.isProduction();
		
		MobilePayInstaller.getInstance().setMerchantId(AppConfig.getMerchantId());
		
		resolveScreenDensity();

		appState = new AppState(getApplicationContext());
		activeActivities = new ArrayList<BaseActivity>(); //keep track of the activities...
		
		sessionState = new AppSession();
		
		Logger.debug("MPORTO.APP", "Application create");
		
		RpcClient rpcClient = new RpcClient(getApplicationContext());
		// Both values are in milliseconds.
		rpcClient.httpSettings.setConnectTimeout(AppConfig.connectTimeout);
		rpcClient.httpSettings.setReadTimeout(AppConfig.readTimeout);
		
		
		// Resetting the timestamp on every process start makes mustPromptForCardPassword return
		// true until a code is set again.
		appState.setCodeTimestamp(0);
		// Runs at startup so that a legacy plain code is replaced by its salted hash before any
		// check reads it.
		appState.convertCodeToHash();
		Logger.debug("MPORTO.APP", "the password timeout is "+AppConfig.passwordTimeoutMillis);

		initHooks();
	}

	
}
