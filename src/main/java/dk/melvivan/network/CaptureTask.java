package dk.melvivan.network;

import android.os.AsyncTask;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.data.CreditCard;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Purchase;
import dk.melvivan.android.mobilporto.data.Receipt;

/* CaptureTask is the glue between UI and RPC by employing the RPC class and returning response back to
 * the GUI.
 */
public class CaptureTask extends AsyncTask<Void, Void, Integer> {

	// notified when the task has finished
	private TaskListener listener;

	// some handles for our services
	private RpcClient client;
	private MobilPortoApp app;

	public int resultCode = 0;
	public String errorTag = null;
	public String errorMessage = null;

	public Purchase capturedStatus = null;

	public CaptureTask(final TaskListener listener) {
		this.listener = listener;
		this.client = RpcClient.getInstance();
		this.app = MobilPortoApp.getInstance();
	}

	private void saveTimestamp(long cardId) {
		// The second argument is the current time in whole seconds, not milliseconds.
		app.getCardStore().updateCardLastUse(cardId, System.currentTimeMillis()/1000L);
	}

	private void saveCreditCard(Purchase purchase) {
		// on success save the created credit card + details so we can reuse it later
		CreditCard newCard = new CreditCard();
		newCard.id = 0L;// new entry if 0 else id of row
		newCard.expireDate = purchase.cardExpiryDate;
		newCard.issuer = purchase.cardIssuer;
		newCard.scrData = purchase.cardScrambledData;
		newCard.scrHash = purchase.cardHash;
		newCard.lastUseTimestamp = System.currentTimeMillis()/1000L;
		app.getCardStore().insertCard(newCard);
	}

	private void saveCapturedPayment(PaymentRequest pr, Purchase p) {
		// save payment data to history so we can retrieve the credit card later
		HistoryItem item = new HistoryItem();
		item.id = p.id;
		item.salesDate = p.salesDate;
		item.expireDate = p.expireDate;
		item.priority = pr.productPriority;
		item.price = pr.price;
		item.weight = pr.weight;
		item.geoArea = pr.geoArea;
		item.code = p.summary.findFirstCode();
		item.status = p.status;
		item.paymentType = pr.paymentMethod;
		item.transactionId = pr.transactionId;
		item.mpsig = pr.mobilePaySignature;
		item.email = pr.email;
		// 1 in the quick variant (isQuickVariant), 0 otherwise.
		item.mode = app.isQuickVariant() ? 1 : 0;
		app.getCardStore().insertHistoryItem(item);
	}

	/**
	 * Result codes: 1 paid, 2 RPC failure (details in errorTag, resultCode and errorMessage), 4 no
	 * payment request, 5 no stored receipt, 6 capture returned a status other than PAID.
	 */
	protected Integer runCapture(Void... arg0) {
		Integer result;
		try {
			PaymentRequest pr = app.getSessionState().getPaymentRequest();

			String email = app.getAppState().getEmail();

			Logger.debug(TAG, "capturing order: "+pr);

			if (pr == null) {
				result = 4;
			} else {
				Receipt stored = app.getSessionState().getReceipt();
				if (stored == null) {
					result = 5;
				} else {
					// The Receipt stored by CreateOrderTask supplies the order id. Without it the
					// task stops with 5 before any network call.
					Purchase temp = client.capture(stored.id, email, true, pr.transactionId, pr.mobilePaySignature);

					capturedStatus = temp;
					// Copied before the status check, so the session receipt takes the returned
					// mail flag whether or not the status is PAID.
					stored.mailNotSent = temp.mailNotSent;

					// History and card data are written only for PAID; any other status returns 6
					// and stores nothing.
					if (temp.status.equals("PAID")) {
						// Save the capture to the store so we have some history
						saveCapturedPayment(pr, temp);

						// 1020: new credit card, 1010: saved credit card
						if (pr.paymentMethod == 1020) {
						    Logger.debug(TAG, "This is where we should save the credit card");
						    saveCreditCard(temp);
						} else if(pr.paymentMethod == 1010) {
						    Logger.debug(TAG, "updating timestamp for creditcard");
						    saveTimestamp(pr.savedCreditCardId);
						}
						result = 1;
					} else {
						result = 6;
					}
				}
			}
		} catch (RpcClient.RpcException e) {
			errorTag = e.getTag();
			resultCode = e.getCode();
			errorMessage = e.getErrorText();
			Logger.error(TAG, String.format("RPCException: code:%d, tag:%s, message: %s", resultCode, errorTag, errorMessage), e);
			Logger.debug(TAG, "I will notify my TaskListener about the failure now");
			result = 2;
		}

		return result;
	}

	/**
	 * Called from onPostExecute on the UI thread. With no listener, the result is only logged.
	 */
	protected void notifyListener(Integer result) {
		Logger.debug(TAG, "Finished");
		if (listener != null) {
			Logger.debug(TAG, "Letting the listener know the result:" + result);
			listener.onTaskFinished(this, result);
		}
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		return runCapture();
	}

	@Override
	protected void onPostExecute(Integer result) {
		notifyListener(result);
	}

	private static final String TAG = "MPORTO.TASKCAPTURE";

}
