/*
 * Base class for the app's activities. It registers each started activity with the shared
 * MobilPortoApp until it stops, and it fades every activity start, finish and back navigation. It
 * also provides click handlers for the header and the three bottom-bar tabs. Subclasses set
 * selectedTab and call updateBottomBar after setting a layout that holds the bottom-bar views, and
 * the same field decides what the tab handlers do.
 */
package dk.melvivan.android.mobilporto.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.postdanmark.android.mobilporto.R;
import lib.common.util.log.Logger;

/**
 * The base activity adds common 
 * behavior and view allocations
 */
public abstract class BaseActivity extends Activity {

	// Selected tabs values:
	protected int selectedTab = 20;

	// Global application. Making accessible:
	public MobilPortoApp app;

	/**
	 * Marks the tab that matches selectedTab: 20 makes the left (porto) icon and label active, 10
	 * the center (history), and 30 the right (prefs), while the other two tabs get the normal
	 * drawable and colour. Any other value leaves the bar unchanged. The lookups return null
	 * unless the current content view holds these ids, so call this only after setContentView.
	 */
	protected void updateBottomBar() {
		TextView labelLeft = (TextView)findViewById(R.id.bottombar_tv_porto);
		TextView labelCenter = (TextView)findViewById(R.id.bottombar_tv_history);
		TextView labelRight = (TextView)findViewById(R.id.bottombar_tv_prefs);
		ImageView imageLeft = (ImageView)findViewById(R.id.bottombar_iv_porto);
		ImageView imageCenter = (ImageView)findViewById(R.id.bottombar_iv_history);
		ImageView imageRight = (ImageView)findViewById(R.id.bottombar_iv_prefs);

		Resources r = getResources();
		
		// TODO Make a more reusable solution
		if (selectedTab == 20) {
			imageLeft.setImageDrawable(r.getDrawable(R.drawable.tab_icon_active_porto));
			imageCenter.setImageDrawable(r.getDrawable(R.drawable.tab_icon_historik));
			imageRight.setImageDrawable(r.getDrawable(R.drawable.tab_icon_indstillinger));
			labelLeft.setTextColor(r.getColor(R.color.bottombar_text_active));
			labelCenter.setTextColor(r.getColor(R.color.bottombar_text));
			labelRight.setTextColor(r.getColor(R.color.bottombar_text));			
		}
		if (selectedTab == 10) {
			imageLeft.setImageDrawable(r.getDrawable(R.drawable.tab_icon_porto));
			imageCenter.setImageDrawable(r.getDrawable(R.drawable.tab_icon_active_historik));
			imageRight.setImageDrawable(r.getDrawable(R.drawable.tab_icon_indstillinger));
			labelLeft.setTextColor(r.getColor(R.color.bottombar_text));
			labelCenter.setTextColor(r.getColor(R.color.bottombar_text_active));
			labelRight.setTextColor(r.getColor(R.color.bottombar_text));			
		}
		if (selectedTab == 30) {
			imageLeft.setImageDrawable(r.getDrawable(R.drawable.tab_icon_porto));
			imageCenter.setImageDrawable(r.getDrawable(R.drawable.tab_icon_historik));
			imageRight.setImageDrawable(r.getDrawable(R.drawable.tab_icon_active_indstillinger));	
			labelLeft.setTextColor(r.getColor(R.color.bottombar_text));
			labelCenter.setTextColor(r.getColor(R.color.bottombar_text));
			labelRight.setTextColor(r.getColor(R.color.bottombar_text_active));			
		}
		
	}

	// Animated transitioning to new layout:
	protected void showLayout(int layout) {
		// Inflated without a parent, and the fade-in is attached before the view is set as
		// content.
		View v = getLayoutInflater().inflate(layout, null);
		v.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		setContentView(v);
	}
	
	protected void showView(View v) {
		Animation a = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		v.setAnimation(a);
		setContentView(v);
		a.start();
	}	
	
	public void clickedHeaderButton(View v) {
		Logger.log("MPORTO.BASEACTIVITY", "Header button clicked");
		startActivity(new Intent(this, LaunchMenuActivity.class));
	}

	public void clickedHistory(View v) {
		startActivity(new Intent(this, HistoryActivity.class));
	}

	/**
	 * Acts only when selectedTab is 20 and this is not MainActivity. CLEAR_TOP with SINGLE_TOP
	 * brings the existing MainActivity forward and closes the activities above it instead of
	 * stacking a new one.
	 */
	public void clickedMobilePorto(View v) {
		if (selectedTab == 20) {
			if (!(this instanceof MainActivity)) {
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		}
	}

	/**
	 * From the history tab (10) the current activity finishes first, and from the preferences tab
	 * (30) nothing is started.
	 */
	public void clickedPrefs(View v) {
		if (selectedTab == 10) {
			finish();
		}
		if (selectedTab != 30) {
			// Prevent launching the same activities again and again and again..
			startActivity(new Intent(this, PreferencesActivity.class));
		}
	}

	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition must directly follow finish or a start call to replace the
		// system transition with the fade pair.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onStart, which uses app, so subclasses overriding onCreate have to call
		// super first.
		app = (MobilPortoApp)getApplication();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Added after super and removed before super in onStop, so the app tracks only activities
		// between start and stop.
		app.addActivity(this);
	}
	
	@Override
	protected void onStop() {
		app.removeActivity(this);
		
		super.onStop();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
}
