/*
 * Runs the CreateOrder RPC off the UI thread. It reads the session's payment request and the
 * stored email, creates the order, then stores the returned receipt in the session and copies its
 * id into the payment request. On an RpcException it keeps the exception's code, tag and text in
 * the public fields. onPostExecute then hands 111111 for success or 222222 for failure to the
 * listener on the UI thread.
 */
package dk.melvivan.network;

import android.os.AsyncTask;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Receipt;

public class CreateOrderTask extends AsyncTask<Void, Void, Integer> {
	// notified when the task has finished
	private TaskListener listener;

	// some handles for our services
	private RpcClient client;
	private MobilPortoApp app;

	public int errorCode = 0;
	public String errorTag = null;
	public String errorMessage = null;

	public CreateOrderTask(final TaskListener listener) {
		this.listener = listener;
		this.client = RpcClient.getInstance();
		this.app = MobilPortoApp.getInstance();
	}

	/**
	 * Expects the session to already hold a payment request, since pr is dereferenced at once;
	 * only RpcException is caught here.
	 */
	protected Integer runCreateOrder(Void... arg0) {
		Integer result;
		try {
			PaymentRequest pr = app.getSessionState().getPaymentRequest();
			String email = app.getAppState().getEmail();
			Receipt r = client.createOrder(email, pr.productId, pr.amount,
					pr.productPriority);
			// The receipt must be in the session before the order can be captured, because capture
			// reads this stored receipt's id.
			app.getSessionState().setReceipt(r);

			// the payment request is forwarded with the new order id
			pr.orderId = r.id;
			result = 111111;
		} catch (RpcClient.RpcException e) {
			errorTag = e.getTag();
			errorCode = e.getCode();
			errorMessage = e.getErrorText();

			Logger.error(TAG, String.format(
					"RPCException: code:%d, tag:%s, message: %s", errorCode,
					errorTag, errorMessage), e);
			Logger.debug(TAG,
					"I will notify my TaskListener about the failure now");

			result = 222222;
		}

		return result;
	}

	protected void notifyListener(Integer result) {
		Logger.debug(TAG, "Finished");
		if (listener != null) {
			Logger.debug(TAG, "Letting the listener know the result:" + result);
			listener.onTaskFinished(this, result);
		}
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		return runCreateOrder();
	}

	@Override
	protected void onPostExecute(Integer result) {
		notifyListener(result);
	}

	private static final String TAG = "MPORTO.TASKCREATEORDER";

}
