package dk.melvivan.network;

import android.os.AsyncTask;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.data.CreditCard;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Purchase;
import dk.melvivan.android.mobilporto.data.Receipt;

/**
 * This task polls the server to check if payment has come in.
 * If yes, it saves the order to the history and, depending on the
 * payment method, saves the credit card or updates its timestamp.
 * 
 */
public class PaymentPollTask extends AsyncTask<Void, Void, Integer> {
	private RpcClient rpcClient;
	private TaskListener listener;
	private MobilPortoApp app;
	
	public int errorCode = 0;
	public String errorTag = null;
	public String errorMessage = null;
	public Purchase result=null;
	
	public PaymentPollTask(TaskListener l) {
		listener = l;
		rpcClient = RpcClient.getInstance();
		app = MobilPortoApp.getInstance();
	}
	
	private void updateCardTimestamp(long cardId) {
		// Stored in whole seconds, so 90500 ms becomes 90.
		long now = System.currentTimeMillis()/1000;

		app.getCardStore().updateCardLastUse(cardId, now);
	}

	/**
	 * 
	 * supply a Purchase object.
	 * its card details are stored to database
	 */
	private void saveCreditCard(Purchase p) {
		CreditCard c = new CreditCard();
		c.id = 0;
		c.expireDate = p.cardExpiryDate;
		c.issuer = p.cardIssuer;
		c.scrData = p.cardScrambledData;
		c.scrHash = p.cardHash;
		c.lastUseTimestamp = System.currentTimeMillis()/1000L;
		app.getCardStore().insertCard(c);
	}
	
	/**
	 * Saves the paid order as a historyitem
	 * 
	 */
	private void recordPayment(PaymentRequest p, Purchase pp) {		
		HistoryItem h = new HistoryItem();
		
		h.id = pp.id;
		
		h.salesDate = pp.salesDate;
		h.expireDate = pp.expireDate;
		
		h.priority = p.productPriority;
		h.price = p.price;
		h.weight = p.weight;
		h.geoArea = p.geoArea;
		h.code = pp.summary.findFirstCode();
		h.status = pp.status;
		
		h.paymentType = p.paymentMethod;
		
		app.getCardStore().insertHistoryItem(h);
	}
	
	/**
	 * Polls the order status, at most every six seconds, until the order
	 * is paid or the attempt or time limit is reached.
	 */
	protected Integer pollForPayment(Void ... params) {
		// Returns 4 with no payment request, 5 with no receipt, 1 once paid, and 7 when the limits
		// run out.
		PaymentRequest p = app.getSessionState().getPaymentRequest();
		String email = app.getAppState().getEmail();
		
		Logger.debug("MPORTO.TASKCAPTURE", "getorder status on order: " + p);

		//this tells me that we have no payment request ready
		if (p==null) { 
			return 4;
		}
		
		// The poll sends receipt.id as the order id, so a receipt must be in the session before
		// polling.
		Receipt receipt = app.getSessionState().getReceipt();
		if (receipt==null) {
			return 5;
		}
		
		// Same limits as OrderStatusTask. Up to 11 calls can run, since retry is tested after the
		// increment and the wait, or about 60 seconds.
		int maxRetry = 10;
		int timeout = 60000;		//60 seconds timeout

		boolean repeat = true;
		int retry=0;
		long pollStart = System.currentTimeMillis();
		
		while (repeat) {
			long startMillis = 0;
			try {
				retry++;
				startMillis = System.currentTimeMillis();
				
				Purchase pp = rpcClient.getOrderStatus(receipt.id, email, p.transactionId, null);
				this.result=pp;

				// Any other status falls through to the wait and polls again, the same as an RPC
				// failure.
				if (pp.status.equals("PAID")) {
					// here we record the payment regardless who it was paid with
					recordPayment(p,pp);
					if (p.paymentMethod==1020) {
						Logger.debug("MPORTO.TASKCAPTURE", "This is where we should save the credit card");
						saveCreditCard(pp);
					} else if (p.paymentMethod==1010) {
						Logger.debug("MPORTO.TASKCAPTURE", "updating timestamp for creditcard");
						// savedCreditCardId is the card PlaceOrderTask looked up when the order
						// was placed with method 1010.
						updateCardTimestamp(p.savedCreditCardId);
					}
					return 1;
				}
			} catch (RpcClient.RpcException e) {
				//this kind of error should be interpreted more carefully.
				errorTag=e.getTag();
				errorCode=e.getCode();
				errorMessage=e.getErrorText();
				
				Logger.error("MPORTO.TASKCAPTURE",String.format("RPCException: code:%d, tag:%s, message: %s", errorCode, errorTag, errorMessage), e);
			} 

			long endMillis = System.currentTimeMillis();
			// The wait fills up to six seconds from the start of the call. A 2 s call is followed
			// by a 4 s sleep.
			long duration = endMillis-startMillis;
			
			//make sure we have waited six secs.
			if (duration<6000) {
				try {
					Thread.sleep(6000-duration);
				} catch (InterruptedException wakeup) {
				}
			}
			long totalTimePassed = System.currentTimeMillis() - pollStart;
			
			if (retry>maxRetry || totalTimePassed>timeout) {
				//only loop aggressively until given limits.
				repeat=false;
			}
		}

		// Returned when no PAID status came back in time, whether the rounds threw or returned
		// other statuses.
		return 7;
	}

	/**
	 * Hands the result to the listener.
	 */
	protected void deliverResult(Integer result) {
		Logger.debug("MPORTO.TASKCAPTURE", "Finished");
		if (listener!=null) {
			Logger.debug("MPORTO.TASKCAPTURE", "Letting the listener know the result:"+result);
			listener.onTaskFinished(this, result);
		}
	}
	
	/*
	 * This is where the thread runs
	 */
	@Override
	protected Integer doInBackground(Void... arg0) {
		return pollForPayment(arg0);
	}
	
	/**
	 * This is where the result is passed on to the listener
	 */
	@Override
	protected void onPostExecute(Integer result) {
		deliverResult(result);
	}
	
}
