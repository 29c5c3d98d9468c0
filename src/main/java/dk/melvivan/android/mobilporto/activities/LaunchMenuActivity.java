/*
 * Shows a launch menu screen whose header closes it and whose icon opens the Post app, or its
 * store page when the app is not installed.
 */
package dk.melvivan.android.mobilporto.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import dk.postdanmark.android.mobilporto.R;

public class LaunchMenuActivity extends BaseActivity {

	protected void openPostApp() {
		PackageManager pm = getPackageManager();
		// A null launch intent means no launchable app with that package is installed, so the
		// store page is opened instead.
		Intent launchIntent = pm.getLaunchIntentForPackage("dk.post.Post");
		if (launchIntent != null) {
			startActivity(launchIntent);
		} else {
			String url = String.format("market://details?id=%s", "dk.post.Post");

			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			try {
				startActivity(marketIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(LaunchMenuActivity.this, R.string.dialog_no_market_app_message, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void clickHeader(View button) {
		// click on the headere, just go back
		finish();
	}

	public void clickPostAppIcon(View button) {
		openPostApp();
		// The menu closes whether or not the launch succeeded.
		finish();
	}

	@Override
	public void onCreate(Bundle data) {
		super.onCreate(data);
		setContentView(R.layout.launchmenu);
	}
}
