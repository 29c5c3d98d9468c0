/*
 * Shows the payment page named by the session's PaymentRequest in a WebView and turns its outcome
 * into an activity result. The page stays hidden behind a loading view until progress reaches 100,
 * which moves paymentState from 1000, set in onCreate, to 2000. A 30 second timer finishes with
 * result 21 if the state is still 1000. Any navigation with a responseCode query parameter is
 * intercepted and finishes the activity: Cancel gives 11, OK gives RESULT_OK and anything else 41,
 * while Back gives 31 in either state.
 */
package dk.melvivan.android.mobilporto.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.postdanmark.android.mobilporto.R;

/**
 * This class deals with various aspects of nets payment
 */
public class NetsActivity extends BaseActivity {
	
	private View loadingView=null;
	private WebView webView =null;
	private ProgressBar progressBar=null;
	/**
	 * 1000 from onCreate until the page is shown, then 2000; the timeout and the Back handling
	 * both read it.
	 */
	private int paymentState=0;
	private Bundle extras=null;
	
	public static String logTag="MPORTO.NETSACTIVITY";

	/**
	 * Initializes the UI
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(){
		setContentView(R.layout.nets);
		loadingView = findViewById(R.id.nets_loading);
		loadingView.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.nets_pb_progressbar);
		webView = (WebView) findViewById(R.id.nets_webview);
		
		/* Hidden until the payment page has finished loading */
		webView.setVisibility(View.GONE);

		
		// The payment page is loaded with JavaScript enabled.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PaymentUrlClient());
		webView.setWebChromeClient(new ProgressChromeClient());
	}

	private void finishWithResult(int resultCode){
		setResult(resultCode);
		finish();
	}
	
	Handler handler = new Handler();
	private void showPaymentWindow() {
		Logger.debug(logTag,"showPaymentWindow");
		paymentState=2000;
		// The view change is posted to the handler created with the activity, so it runs on that
		// handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(logTag,"showPaymentWindow runnable running");
				loadingView.setVisibility(View.INVISIBLE);
				webView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private class PaymentUrlClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Logger.debug(logTag,"client received an url:"+url);
        	// Returning true keeps the WebView from loading a URL that carries responseCode, while
        	// every other URL loads as usual.
        	boolean isControlUrl=true;
        	Uri uri=Uri.parse(url);
            String responseCode = uri.getQueryParameter("responseCode");
            if(responseCode!=null){
            	Logger.debug(logTag,"Got responsecode zzz:"+responseCode);
                if(responseCode.equals("Cancel")){
                	finishWithResult(11);	
                }else if (responseCode.equals("OK")){
                	finishWithResult(Activity.RESULT_OK);
                }else{
                	/* Any response code other than Cancel or OK is an error */
                	finishWithResult(41);
                }
            }else{
            	isControlUrl=false;
            }
            return isControlUrl;
        }
    }	
	
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Logger.debug(logTag,"newProgress"+newProgress);
			progressBar.setProgress(newProgress);
			// Only a full load reveals the page and ends the state that the timeout checks.
			if(newProgress==100){
				showPaymentWindow();
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back finishes with 31 in both states, and while the page is still loading it also stops
		// that load; in any other state Back does nothing.
		if(paymentState==1000){
       		webView.stopLoading();
       		setResult(31);
       		finish();
		}
		if(paymentState==2000){
			setResult(31);
       		finish();			
		}
	}

	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		Logger.debug(logTag,"Creating activity");
		paymentState=1000;
		// Extras come from the saved state after recreation, otherwise from the starting intent.
		if(bundle!=null){
			extras=bundle.getBundle("extras");
			initViews();
		}else{
			extras=getIntent().getBundleExtra("extras");
			initViews(); 
		}
		
		PaymentRequest preOrderData = app.getSessionState().getPaymentRequest();
		// netsUrl must already be set on the session's PaymentRequest before this screen starts.
		webView.loadUrl(preOrderData.netsUrl);
		
    	/* Give up if the page has not loaded within half a minute */
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs after 30000 ms; a page that has been shown by then is left alone.
				if(paymentState==1000){
					/* We timed out and the page hasn't yet loaded */
					webView.stopLoading();
					finishWithResult(21);
				}
			}
		}, 30000);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		// Only the extras are saved, and onCreate restores them from this bundle.
		Logger.debug(logTag,"onSaveInstanceState");
		/* Save state */
		outBundle.putBundle("extras", extras);
	}
	
}
