package dk.melvivan.network;

import android.os.AsyncTask;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Purchase;
import dk.melvivan.android.mobilporto.data.Receipt;

/**
 * Fetches the order status once per round until a call succeeds. The listener gets this task and
 * can read result and the error fields from it.
 */
public class OrderStatusTask extends AsyncTask<Void, Void, Integer> {
	private RpcClient rpcClient;
	private TaskListener listener;
	private MobilPortoApp app;
	
	/**
	 * Both limits are checked after each wait. At six seconds a round, ten rounds take about 60
	 * seconds, so either limit ends the loop at about the same point.
	 */
	private int maxAttempts=10;
	private int timeoutMillis=60000;
		
	/**
	 * Hold the last RpcException only. A later successful round does not clear them.
	 */
	public int errorCode = 0;
	public String errorTag = null;
	public String errorMessage = null;
	public Purchase result=null;
	
	public OrderStatusTask(TaskListener l) {
		listener = l;
		rpcClient = RpcClient.getInstance();
		app = MobilPortoApp.getInstance();
	}
	
	
	/**
	 * Asks the server for the order status and stores it as the session receipt.
	 * 
	 * On errors the call is repeated, at most every six seconds, until the
	 * attempt or time limit is reached.
	 */
	protected Integer pollOrderStatus(Void ... params) {
		PaymentRequest p = app.getSessionState().getPaymentRequest();
		String email = app.getAppState().getEmail();
		Logger.debug("MPORTO.TASKGETORDERSTATUS", "getorder status on order: " + p);
		if (p==null) { 
			//this tells me that we have no payment ready
			return 21114;
		}
		
		boolean repeat = true;
		int retry=0;
		long pollStart = System.currentTimeMillis();
		
		while (repeat) {
			long startMillis = 0;
			try {
				retry++;
				startMillis = System.currentTimeMillis();
				
				Purchase pp = rpcClient.getOrderStatus(p.orderId, email, p.transactionId, null);
				result=pp;
				
				Receipt r = new Receipt();
				r.id = pp.id;
				r.expireDate = pp.expireDate;
				r.salesDate = pp.salesDate;
				r.mailNotSent = pp.mailNotSent;
				r.cancelled = "ORDER_CANCELLED".equals(pp.status);
				
				app.getSessionState().setReceipt(r);

				return 21111;
			} catch (RpcClient.RpcException e) {
				//this kind of error should be interpreted more carefully.
				errorTag=e.getTag();
				errorCode=e.getCode();
				errorMessage=e.getErrorText();
				
				Logger.error("MPORTO.TASKGETORDERSTATUS",String.format("RPCException: code:%d, tag:%s, message: %s", errorCode, errorTag, errorMessage), e);
				
			} 

			long endMillis = System.currentTimeMillis();
			// startMillis is taken just before the call, so the sleep covers only the rest of the
			// six seconds. A 2 s call is followed by a 4 s sleep, and an 8 s call by none.
			long duration = endMillis-startMillis;
			
			//make sure we have waited six secs.
			if (duration<6000) {
				try {
					Thread.sleep(6000-duration);
				} catch (InterruptedException wakeup) {
				}
			}
			long totalTimePassed = System.currentTimeMillis() - pollStart;
			
			// retry is tested after the increment and the wait, so up to 11 calls can run with
			// maxAttempts at 10.
			if (retry>maxAttempts || totalTimePassed>timeoutMillis) {
				//only loop aggressively until given limits.
				repeat=false;
			}
		}
		// Reached only when every round threw. A success returns 21111 from inside the loop.
		return 21117;
	}

	/**
	 * Hands the result to the listener.
	 */
	protected void deliverResult(Integer result) {
		Logger.debug("MPORTO.TASKGETORDERSTATUS", "Finished");
		if (listener!=null) {
			Logger.debug("MPORTO.TASKGETORDERSTATUS", "Letting the listener know the result:"+result);
			listener.onTaskFinished(this, result);
		}
	}
	
	/*
	 * Just override. Nothing else is needed
	 */
	@Override
	protected Integer doInBackground(Void... arg0) {
		return pollOrderStatus(arg0);
	}
	
	/**
	 * This is where the result is passed on to the listener
	 */
	@Override
	protected void onPostExecute(Integer result) {
		deliverResult(result);
	}
	
}
