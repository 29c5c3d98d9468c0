package dk.melvivan.network;

import android.os.AsyncTask;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.data.AppPreferences;
import dk.melvivan.android.mobilporto.data.Catalog;

/**
 * This task fetches the product catalog and the app version from MobilPorto
 *
 */
public class GetProductsTask extends AsyncTask<Void, Void, Integer> {
	private RpcClient rpcClient;
	private TaskListener listener;
	private MobilPortoApp app;
	
	/**
	 * Set only when fetchProducts catches an RpcException.
	 */
	public int errorCode = 0;
	public String errorTag = null;
	public String errorMessage = null;
	
	public GetProductsTask(TaskListener l) {
		listener = l;
		rpcClient = RpcClient.getInstance();
		app = MobilPortoApp.getInstance();
	}
	
	/**
	 * The "magic" usually happen here
	 * 
	 * this is where the thread runs
	 * 
	 */
	protected Integer fetchProducts(Void ... params) {
		// The catalog is stored before the version is fetched. If the version call fails, the new
		// catalog stays in the session while 222222 is returned.
		try {
			Catalog c = rpcClient.getProducts();
			app.getSessionState().setCatalog(c);
			
			AppPreferences appVersion = rpcClient.getAppVersion();
			app.getSessionState().appVersion = appVersion;
			
			// 111111 means both the catalog and the version were fetched. 222222 means either call
			// threw.
			return 111111;
			
		} catch (RpcClient.RpcException e) {

			Logger.error("MPORTO.GETPRODUCTS","Oops. Exception.", e);
			errorTag=e.getTag();
			errorCode=e.getCode();
			errorMessage=e.getErrorText();
			
			Logger.error("MPORTO.GETPRODUCTS",String.format("RPCException: code:%d, tag:%s, message: %s", errorCode, errorTag, errorMessage), e);
			Logger.debug("MPORTO.GETPRODUCTS", "I will notify my TaskListener about the failure now");
			return 222222;
		}
	}

	/**
	 * Hands the result to the listener.
	 */
	protected void deliverResult(Integer result) {
		Logger.debug("MPORTO.GETPRODUCTS", "Finished");
		if (listener!=null) {
			listener.onTaskFinished(this, result);
		}
	}
	
	/*
	 * Just override. Nothing else is needed
	 */
	@Override
	protected Integer doInBackground(Void... arg0) {
		return fetchProducts(arg0);
	}
	
	/**
	 * This is where the result is passed on to the listener
	 */
	@Override
	protected void onPostExecute(Integer result) {
		deliverResult(result);
	}
	
}
