/*
 * Checks one history item's order with the server on a worker thread, then hands an outcome code
 * to a TaskListener on the main thread. doInBackground runs checkOrder, which calls
 * RpcClient.getOrderStatus with the item's id, email, transaction id and signature. A PAID answer
 * rewrites the item and stores it through the app's card store. The public fields are filled on
 * the worker thread and are meant to be read by the listener inside onTaskFinished, which
 * onPostExecute triggers once doInBackground has returned.
 */
package dk.melvivan.network;

import android.os.AsyncTask;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.melvivan.android.mobilporto.data.Purchase;

/**
 * Checks one stored order and updates its history item if it is paid. Returns 1 when paid and
 * saved, 6 for any other status, and 2 on an RPC failure.
 */
public class HistoryStatusTask extends AsyncTask<HistoryItem, Void, Integer> {
	private RpcClient rpcClient;
	private TaskListener listener;
	private MobilPortoApp app;
	
	/**
	 * Filled only from an RpcException; after a successful call these keep their initial values.
	 */
	public int errorCode = 0;
	public String errorTag = null;
	public String errorMessage = null;
	public Purchase result = null;
	public HistoryItem order = null;
	
	public HistoryStatusTask(TaskListener l) {
		listener = l;
		rpcClient = RpcClient.getInstance();
		app = MobilPortoApp.getInstance();
	}
	
	/**
	 * Updates the history item with the id and status of the
	 * paid order and stores it.
	 */
	private void recordPaid(HistoryItem h, Purchase pp) {
		// Changes the caller's item in place, so the order field then shows the server id and
		// status.
		h.id = pp.id;
		h.status = pp.status;
		
		// The store replaces an item that has the same id, as RulesTest checks, so a repeated
		// check adds no second row.
		app.getCardStore().insertHistoryItem(h);
	}

	
	protected Integer checkOrder(HistoryItem ... historyList) {
		// This local shadows the result field, which is why the Purchase is stored through
		// this.result.
		Integer result;
    	try {
    		// Only the first item is used. An empty array throws here, and that exception is not
    		// the one caught below.
    		order = historyList[0];
    		
			Purchase pp = rpcClient.getOrderStatus(order.id, order.email, order.transactionId, order.mpsig);
			this.result = pp;
			
			// This is the only relevant status.
			if (pp.status.equals("PAID")) {
				recordPaid(order, pp);
				result = 1;
			} else {
				result = 6;
			}
		} catch (RpcClient.RpcException e) {
			errorTag=e.getTag();
			errorCode=e.getCode();
			errorMessage=e.getErrorText();
			
			Logger.error("MPORTO.TASKCAPTURE",String.format("RPCException: code:%d, tag:%s, message: %s", errorCode, errorTag, errorMessage), e);
			Logger.debug("MPORTO.TASKCAPTURE", "I will notify my TaskListener about the failure now");
			result=2;
		}
		
		return result;
	}


	protected void deliverResult(Integer result) {
		Logger.debug("MPORTO.TASKCAPTURE", "Finished");
		// Without a listener the outcome is only logged.
		if (listener!=null) {
			Logger.debug("MPORTO.TASKCAPTURE", "Letting the listener know the result:"+result);
			listener.onTaskFinished(this, result);
		}
	} 
	
	/*
	 * Just override. Nothing else is needed
	 */
	@Override
	protected Integer doInBackground(HistoryItem... arg0) {
		return checkOrder(arg0);
	}
	
	/**
	 * This is where the result from 'doInBackground' is passed on to the listener
	 */
	@Override
	protected void onPostExecute(Integer result) {
		deliverResult(result);
	}
	
}
