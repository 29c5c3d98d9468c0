/*
 * Builds the about screen once, in onCreate. It loads the layout, then fills text views with the
 * installed package's version name and code, the config URL and environment name, the loaded
 * configuration's version if one exists, the latest stored error code, and the MobilePay
 * installer's version. Its navigation callbacks close this screen instead of stacking more screens
 * on top of it.
 */
package dk.melvivan.android.mobilporto.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import lib.common.util.log.Logger;
import dk.mobilepay.sdk.core.MobilePayInstaller;
import dk.melvivan.android.mobilporto.AppConfig;
import dk.postdanmark.android.mobilporto.R;

public class AboutActivity extends BaseActivity  {
	

    
    /**
     * Ids missing from the current layout are skipped silently, so a layout without one of these
     * fields does not crash.
     */
    private void setTextViewText(int viewId, String txt) {
        TextView tv = (TextView)findViewById(viewId);
        if(tv == null)
        {
            return;
        }
        tv.setText(txt);
    }
    
    private void loadVersionInfo()
    {
        setContentView(R.layout.about);

        // These fallbacks are shown when the package lookup throws. The text then reads "v Ukendt
        // kodeversion: 0".
        String version = "Ukendt";
        int kodeversion = 0;
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            kodeversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;            
        }
        catch(PackageManager.NameNotFoundException ex)
        {            
        }
        String versionString = String.format("v %s kodeversion: %d",version, kodeversion);
        
        setTextViewText(R.id.about_tv_version, versionString);
        setTextViewText(R.id.about_tv_config_url, AppConfig.getConfigUrl());
        
        // The config singleton is read only after isCreated() confirms it exists, so this screen
        // can open before any configuration is loaded.
        String configVersionString = dk.melvivan.android.mobilporto.config.AppConfig.isCreated() ? Integer.toString(dk.melvivan.android.mobilporto.config.AppConfig.getInstance().getVersion()) :  "no config instance";
        setTextViewText(R.id.about_tv_config_version, configVersionString);
        setTextViewText(R.id.about_tv_environment, AppConfig.getEnvironmentName());
        setTextViewText(R.id.about_tv_latest_error, app.getAppState().getLatestErrorCode() );
        
        MobilePayInstaller mobilePayInstaller = MobilePayInstaller.getInstance();
        // With no installer instance, the MobilePay field keeps whatever text the layout gives it.
        if(mobilePayInstaller != null){
            setTextViewText(R.id.about_tv_mobile_pay_version, mobilePayInstaller.getVersionName() + " versionkode:" + mobilePayInstaller.getVersionCode() );            
        }
        
    }
    @Override
	public void clickedHistory(View v)
	{
    	Logger.debug("MPORTO.BASEACTIVITY", "History clicked");
    	// The base handler runs first, then this screen finishes so it is not left behind the
    	// history screen.
    	super.clickedHistory(v);
    	finish();
	}

	@Override
	public void clickedMobilePorto(View v)
	{
    	Logger.debug("MPORTO.BASEACTIVITY", "MobilePorto clicked");
    	// The base handler is not called here; finishing alone returns to the screen underneath.
    	finish();		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        
        this.loadVersionInfo();  
        
	}
}
