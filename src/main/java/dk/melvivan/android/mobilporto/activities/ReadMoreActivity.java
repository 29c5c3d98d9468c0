/*
 * Displays read-more content in one of two layouts picked by an integer mode, which comes from the
 * saved state or the launching intent. Mode 2 loads a web page built from the terms URL and a
 * geographic area, mode 1 only inflates a static layout, and any other value sets no content view.
 * A loading dialog is shown while the page loads; the inner web client dismisses it when the page
 * finishes, and on a load error it replaces the page with a local error string. Mode and area are
 * written into the instance state so a recreated activity rebuilds the same view.
 */
package dk.melvivan.android.mobilporto.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.AppConfig;
import dk.melvivan.android.mobilporto.dialog.LoadingDialog;
import dk.postdanmark.android.mobilporto.R;

/**
 * Activity that shows the read more information
 */
public class ReadMoreActivity extends BaseActivity {

    /**
     * Decides which view setupView builds; 2 (the web page) is the default when neither the saved
     * state nor the intent gives a value.
     */
    private int mode = 2;
    /**
     * Geographic area code that geoName turns into a URL word; 1 is the default.
     */
    private int geo = 1;
    private LoadingDialog loadingDialog = null;
    private WebView webView = null;

    /**
     * Show loading dialog
     */
    public void showDialog() {
        // The first call builds the dialog through LoadingDialog.create and does not call show
        // here; later calls reshow that same instance.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this, null);
        } else {
            loadingDialog.show();
        }
    }

    /**
     * Hide loading dialog
     */
    public void hideDialog() {
        // Does nothing when no dialog was created or it is already hidden, so both the
        // page-finished callback and onDestroy can call it.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Name of the geographic area as used in the URL
     */
    private String geoName(int geo) {
        String ret;
        // Unknown codes fall back to the same word as 1, e.g. geo 3 gives "denmark", so the URL
        // always carries a geo value.
        switch (geo) {
        case 1:
            ret = "denmark";
            break;
        case 2:
            ret = "europe";
            break;
        default:
            ret = "denmark";
            break;
        }
        return ret;
    }

    private void setupView() {

        if (mode == 2) {
            setContentView(R.layout.readmore);

            webView = (WebView) findViewById(R.id.readmore_wv_readmore);

            WebSettings ws = webView.getSettings();
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebViewClient(new ReadMoreWebViewClient());

            // For geo 2 this appends "&geo=europe&type=readmore"; the appended part begins with &,
            // so it extends a query string already in the terms URL.
            String url = AppConfig.getTermsUrl() + "&geo=" + geoName(geo) + "&type=readmore";

            // The dialog is shown before loading starts so onPageFinished has something to hide;
            // caching is off, so every visit fetches the page again.
            showDialog();
            webView.loadUrl(url);
        }

        if (mode == 1) {
            setContentView(R.layout.readmoreaboutactivation);
        }

        // Both modes mark the same bottom-bar tab (20) before the bar is redrawn.
        selectedTab = 20;
        updateBottomBar();
    }

    @Override
    public void clickedHistory(View v) {
        Logger.debug("MPORTO.BASEACTIVITY", "History clicked");
        super.clickedHistory(v);
        finish();
    }

    @Override
    public void clickedMobilePorto(View v) {
        super.clickedMobilePorto(v);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading dialog is visible; once it is hidden or was never
        // created, normal back handling runs.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent so a recreated activity keeps the mode and
        // area it was showing.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode", 2);
            geo = savedInstanceState.getInt("geo", 1);
        } else {
            Intent i = getIntent();
            mode = i.getIntExtra("mode", 2);
            geo = i.getIntExtra("geo", 1);
        }

        setupView();
    }

    @Override
    public void onDestroy() {
        hideDialog();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
        outState.putInt("geo", geo);
    }

    /**
     * Inner class to handle webview.
     * 
     */
    private class ReadMoreWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the web view follow links itself instead of handing them to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Ends the loading state that setupView started before calling loadUrl.
            hideDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {

            // Show a simple string in the web view
            webView.loadData(getString(R.string.error_webview), "text/html", "utf-8");

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
