package dk.melvivan.network;

import android.os.AsyncTask;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.data.CreditCard;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.melvivan.android.mobilporto.data.Notice;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Receipt;

/**
 * This task asks MobilPorto to place an order.
 * 
 * 
 */
public class PlaceOrderTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * Returns 1 when placed, 2 on an RPC failure, 4 with no request or an unknown payment method,
	 * 5 with no receipt, and 6 for method 1010 without a stored card.
	 */
	private RpcClient rpcClient;
	private TaskListener listener;
	private MobilPortoApp app;
	
	/**
	 * Set only when placeOrder catches an RpcException.
	 */
	public int errorCode = 0;
	public String errorTag = null;
	public String errorMessage = null;
	
	public PlaceOrderTask(TaskListener l) {
		listener = l;
		rpcClient = RpcClient.getInstance();
		app = MobilPortoApp.getInstance();
	}
	
	/**
	 * Saves the placed order as a historyitem
	 * 
	 */
	private void recordPlacedOrder(PaymentRequest p, Receipt r) {		
		HistoryItem h = new HistoryItem();
		
		h.id = r.id;
		
		h.salesDate = r.salesDate;
		h.expireDate = r.expireDate;
		
		h.priority = p.productPriority;
		h.price = p.price;
		h.weight = p.weight;
		h.geoArea = p.geoArea;
		h.code = null;
		// Saved with no code. HistoryStatusTask later sets the status of a history item it is given
		// to the server status once that is PAID.
		h.status = "PLACED";
		
		h.paymentType = p.paymentMethod;
		h.transactionId = p.transactionId;
		h.email = r.email;
		
		//store the order so it is remembered later
		app.getCardStore().insertHistoryItem(h);
	}
	
	/**
	 * this function tries to build a request for placing
	 * an order at MobilPorto.
	 * 
	 * One of the interesting things is if you are
	 * to pay with a stored creditcard, then the stored
	 * card's hash is sent with it
	 * 
	 */
	protected Integer placeOrder(Void ... params) {
		// The early returns come before any server call, so the error fields stay unset for codes
		// 4, 5 and 6.
		try {
			PaymentRequest p = app.getSessionState().getPaymentRequest();
			String email = app.getAppState().getEmail();
			String vendor, cardHash;
			
			Logger.debug("MPORTO.TASKPLACEORDER", "placing order");

			//this tells me that we have no payment ready
			if (p==null) { 
				return 4;
			}
			
			Receipt receipt = app.getSessionState().getReceipt();
			if (receipt==null) {
				return 5;
			}
			
			// The same method codes choose the card handling in PaymentPollTask: 1020 saves the
			// card and 1010 updates its timestamp.
			switch(p.paymentMethod) {
			case 1000:
				vendor = "NetAxcept";
				break;
			case 1010:
				vendor = "NetAxceptCardReuse";
				break;
			case 1020:
				vendor = "NetAxceptCardSave";
				break;
			case 1030:
				vendor = "MobilePay";
				break;
			default:
				return 4;				
			}
			
			// Methods other than 1010 send an empty card hash.
			cardHash = "";
			if (p.paymentMethod == 1010) {
				CreditCard c = app.getCardStore().findCard(p.savedCreditCardId);
				if (c!=null) {
					//if I have the stored card I send its hash
					cardHash = c.scrHash;
				} else {
					//and this is the case if I have no token here on the phone to post to MobilPorto
					return 6;
				}
			}

			// The transaction id and URL are written into the session's PaymentRequest, and
			// PaymentPollTask reads that transaction id for its status call. The history item is
			// saved afterwards so it carries the new id.
			Notice n = rpcClient.placeOrder(receipt.id, email, vendor, cardHash);

			//this is a key item. without the transaction from NETS, you cannot pay.
			p.transactionId = n.transactionId;
			p.netsUrl = n.terminalUrl;
			Logger.debug("MPORTO.TASKPLACEORDER", "Got nets transaction id:"+p.transactionId);
			
			//here we record the placed order
			recordPlacedOrder(p,receipt);
			
			return 1;
			
		} catch (RpcClient.RpcException e) {

			Logger.error("MPORTO.TASKPLACEORDER","Oops. Exception.", e);
			errorTag=e.getTag();
			errorCode=e.getCode();
			errorMessage=e.getErrorText();
			
			Logger.error("MPORTO.TASKPLACEORDER",String.format("RPCException: code:%d, tag:%s, message: %s", errorCode, errorTag, errorMessage), e);
			Logger.debug("MPORTO.TASKPLACEORDER", "I will notify my TaskListener about the failure now");
			return 2;
		}
	}

	/**
	 * Hands the result to the listener.
	 */
	protected void deliverResult(Integer result) {
		Logger.debug("MPORTO.TASKPLACEORDER", "Finished");
		if (listener!=null) {
			Logger.debug("MPORTO.TASKPLACEORDER", "Letting the listener know the result:"+result);
			listener.onTaskFinished(this, result);
		}
	}
	
	//just override. Nothing else is needed
	@Override
	protected Integer doInBackground(Void... arg0) {
		return placeOrder(arg0);
	}
	
	@Override
	//this is where the result is passed on to the listener
	protected void onPostExecute(Integer result) {
		deliverResult(result);
	}
	
}
