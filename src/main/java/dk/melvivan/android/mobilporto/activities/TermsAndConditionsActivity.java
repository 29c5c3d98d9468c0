/*
 * Shows the terms page in a WebView, with the porto tab (20) marked in the bottom bar. A loading
 * dialog covers the screen until the page finishes, and back navigation is blocked while that
 * dialog is showing.
 */
package dk.melvivan.android.mobilporto.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.melvivan.android.mobilporto.AppConfig;
import dk.melvivan.android.mobilporto.dialog.LoadingDialog;
import dk.postdanmark.android.mobilporto.R;
import lib.common.util.log.Logger;

public class TermsAndConditionsActivity extends BaseActivity {

	private LoadingDialog progressDialog = null;
	private WebView webView = null;

	public void loadTermsPage() {

		setContentView(R.layout.termsandconditions);
		selectedTab = 20;

		webView = (WebView)findViewById(R.id.terms_wv_terms);
		// Cache is off so the page is fetched fresh each time, and the fully transparent
		// background lets the layout behind it show through.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(0x00000000);

		webView.setWebViewClient(new TermsWebViewClient());

		String termsUrl = AppConfig.getTermsUrl();
        Logger.log("MPORTO.TERMS", "Loading terms from URL:" + termsUrl);
    	webView.loadUrl(termsUrl);

		showLoadingDialog();
		updateBottomBar();
	}

	public void showLoadingDialog() {
		// The first call creates the dialog, which LoadingDialog.create already shows, and later
		// calls show the same instance again. The dialog is not cancelable, so only
		// hideLoadingDialog closes it.
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(this, null);
		} else {
			progressDialog.show();
		}
	}

	public void hideLoadingDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadTermsPage();
	}

	private class TermsWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideLoadingDialog();
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// On a load error the page content is replaced by the HTML held in the error_webview
			// string.
			String htmlError = getString(R.string.error_webview);
			webView.loadData(htmlError, "text/html", "utf-8");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false; // Tilålad at linke på siden ikke bliver åbnet i browser.
	    }

	}

}
