/*
 * Drives one purchase through a chain of server calls and payment screens, held as an int state
 * that advanceState reads to start the next step. Each step either runs a network task, whose
 * result comes back through onTaskFinished, or launches NetsActivity or the MobilePay app, whose
 * result comes back through onActivityResult. Both callbacks set the next state and call
 * advanceState again: create order, place order, pay, then capture or poll, then finish with
 * RESULT_OK. Failures go to per-step handlers that map error codes and server tags to numbered
 * dialogs. The payment request lives in the app's session state, and a copy kept as a pre-order
 * lets a relaunch from MobilePay recover the order.
 */
package dk.melvivan.android.mobilporto.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;

import lib.common.util.log.Logger;
import dk.melvivan.payment.model.OrderInfo;
import dk.melvivan.payment.model.Transaction;
import dk.mobilepay.sdk.core.CaptureType;
import dk.mobilepay.sdk.core.MobilePayInstaller;
import dk.mobilepay.sdk.core.ResultCallback;
import dk.mobilepay.sdk.core.model.FailureResult;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.melvivan.android.mobilporto.MobilPortoApp;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Receipt;
import dk.melvivan.network.CaptureTask;
import dk.melvivan.network.CreateOrderTask;
import dk.melvivan.network.OrderStatusTask;
import dk.melvivan.network.PaymentPollTask;
import dk.melvivan.network.PlaceOrderTask;
import dk.melvivan.network.RpcClient.RpcResponseCode;
import dk.melvivan.network.TaskListener;
import dk.postdanmark.android.mobilporto.R;

import java.math.BigDecimal;

/**
 * Passes itself as the listener to every task it creates, so all task results arrive in
 * onTaskFinished on this instance.
 */
public class PurchaseActivity extends BaseActivity implements
		TaskListener {

	private static final String LOG_TAG = "MPORTO.PURCHASEACTIVITY";

	// request codes for the payment activities
	private static final int NETS_ACTIVITY = 111;
	/**
	 * Request codes given to startActivityForResult; onActivityResult uses them to tell a
	 * NetsActivity result from a MobilePay result, so they must stay distinct.
	 */
	private static final int MOBILE_PAY_ACTIVITY = 122;

	/**
	 * Taken once at construction. It supplies the session state, which holds the current payment
	 * request and receipt, and the app state, which holds the pre-order kept across a MobilePay
	 * relaunch.
	 */
	private MobilPortoApp app = MobilPortoApp.getInstance();

	// keep track of where we are in the life cycle
	// this is updated every time we navigate onwards. Thats also the time to
	// save the state
	private int state = PurchaseActivity.STATE_STARTED;
	/**
	 * State values are only compared for equality and saved as a plain int. Their numeric order is
	 * not the flow order: PAYMENT_FINALIZED (640) comes after ORDER_PLACED (650). Keep them
	 * distinct.
	 */
	private static final int STATE_STARTED = 600;
	private static final int STATE_ORDER_CREATED = 610;
	private static final int STATE_ORDER_FINALIZED = 620;
	private static final int STATE_PAYMENT_ACCEPTED = 630;
	private static final int STATE_ORDER_PLACED = 650;
	private static final int STATE_PAYMENT_FINALIZED = 640;
	private static final int STATE_NEED_TO_POLL = 660;
	private static final int STATE_SEND_MAIL = 670;
	private static final int STATE_INTERRUPTED = 680;
	/**
	 * Bundle key under which onSaveInstanceState stores state and onCreate reads it back.
	 */
	private final String stateKey = "MSTATE";
	private TextSwitcher statusSwitcher = null;
	private ProgressBar progressBar = null;

	// our task... the short lived one
	private CreateOrderTask paymentTask = null;
	/**
	 * Each task field holds the latest task of its kind. onTaskFinished tells results apart by
	 * comparing the finished task to these references, so a task must be stored here before it is
	 * executed.
	 */
	private PlaceOrderTask orderTask = null;
	private CaptureTask captureTask = null;
	private PaymentPollTask pollTask = null;
	/**
	 * Only set in STATE_INTERRUPTED, when the activity starts from MobilePay and must ask the
	 * server how the order stands.
	 */
	private OrderStatusTask recoveryTask;

	/**
	 * Handles a failed capture. errCode 2 means a transport or server error whose kind is in
	 * task.resultCode; errCode 6 means the capture answered with a status other than success. The
	 * MobilePay path (payment method 1030) uses the capture-layer dialog with a code shifted by
	 * 300 on a retry, so an HTTP error shows 571 on a first try and 871 after a relaunch. The
	 * other path ignores the offset.
	 */
	private void showCaptureError(int errCode, CaptureTask task) {
		PaymentRequest pr = app.getSessionState().getPaymentRequest();
		boolean mobilePay = (pr.paymentMethod == 1030);
		int offset = 0;
		if (pr.retry) {
			offset = 300;
		}

		// Cleared on every path, including those that go on to poll, so a later relaunch from
		// MobilePay finds no pre-order and does not try to recover this order again.
		app.getAppState().clearPreOrder();

		if (errCode == 2) {
			switch (task.resultCode) {
			case RpcResponseCode.HTTP_ERROR:
				if (mobilePay) {
					DialogHelper
							.createCaptureLayerErrorDialog(this, true,
									offset + 571).show();
				} else {
					DialogHelper.createHttpLayerErrorDialog(this, true, 571)
							.show();
				}
				break;
			case RpcResponseCode.JSON_GENERATION_ERROR:
				if (mobilePay) {
					DialogHelper
							.createCaptureLayerErrorDialog(this, true,
									offset + 572).show();
				} else {
					DialogHelper
							.createUnparsableJsonDialog(this, true, 572)
							.show();
				}
				break;
			case RpcResponseCode.PARSING_ERROR:
				if (mobilePay) {
					DialogHelper
							.createCaptureLayerErrorDialog(this, true,
									offset + 573).show();
				} else {
					DialogHelper
							.createUnparsableJsonDialog(this, true, 573)
							.show();
				}
				break;
			case RpcResponseCode.NO_NETWORK:
				if (mobilePay) {
					DialogHelper
							.createCaptureLayerErrorDialog(this, true,
									offset + 570).show();
				} else {
					DialogHelper.createNoNetworkDialog(this, true).show();
				}
				break;
			// The server sent a named error; the tag picks the dialog and may still move the flow
			// forward.
			case RpcResponseCode.MP_ERROR:
				// NEEDS lots of handling... there could be issues
				showCaptureErrorTag(pr, task.errorTag);
				break;
			default: // catch all
				if (mobilePay) {
					DialogHelper.createCaptureLayerErrorDialog(this, true,
							offset + 574).show();
				} else {
					DialogHelper
							.createGenericMobilePayErrorDialog(this, true,
									574).show();
				}
				break;
			}
		} else if (errCode == 6) {
			// For a non-MobilePay payment a status other than success is not final, so the flow
			// polls the order status instead of showing an error.
			if (!mobilePay) {
				state = PurchaseActivity.STATE_NEED_TO_POLL;
				advanceState();
			} else {
				String result = task.capturedStatus.status;

				if (result.equals("NOT_PAID")) {
					DialogHelper.createCaptureNotPaidDialog(this, true, 0)
							.show();
				} else if (result.equals("ORDER_CANCELLED")) {
					// Uses 814, the same code showCaptureErrorTag gives ORDER_CANCELLED on a
					// retry.
					DialogHelper.createCaptureOrderCancelledDialog(this,
							true, 814).show();
				} else { // catch all fall back
					DialogHelper.createCaptureStatusErrorDialog(this,
							true, 0).show();
				}
			}
		} else { // unknown error...
			// Any other errCode shows a technical error coded errCode plus 590, so errCode 3 shows
			// 593.
			DialogHelper.createGenericTechnicalErrorDialog(this, true,
					errCode + 590).show();
		}
	}

	/**
	 * Handles a failed order-status request made while recovering an interrupted MobilePay flow.
	 * errCode 21117 marks a request error whose kind is in task.errorCode. Every transport kind
	 * maps to the same code 915, and only a server tag is told apart. An errorCode outside the
	 * listed kinds is only logged, so no dialog is shown.
	 */
	private void showInterruptError(int errCode,
			OrderStatusTask task) {
		app.getAppState().clearPreOrder();

		if (errCode == 21117) {
			switch (task.errorCode) {
			case RpcResponseCode.HTTP_ERROR:
				DialogHelper.createOrderStatusErrorDialog(this, true, 915)
						.show();
				break;
			case RpcResponseCode.JSON_GENERATION_ERROR:
				DialogHelper.createOrderStatusErrorDialog(this, true, 915)
						.show();
				break;
			case RpcResponseCode.PARSING_ERROR:
				DialogHelper.createOrderStatusErrorDialog(this, true, 915)
						.show();
				break;
			case RpcResponseCode.MP_ERROR:
				showInterruptErrorTag(task.errorTag);
				break;
			case RpcResponseCode.NO_NETWORK:
				DialogHelper.createOrderStatusErrorDialog(this, true, 915)
						.show();
				break;
			default:
				Logger.debug(LOG_TAG, "Unhandled create order error ");
				break;
			}
		} else { // unknown error...
			DialogHelper.createGenericTechnicalErrorDialog(this, true,
					errCode + 590).show();
		}
	}

	/**
	 * Handles a failed poll of the order status. errCode 7 carries a transport or server error in
	 * task.errorCode and uses 67x codes. errCode 6 means the poll got back a status other than
	 * success. Unlike the capture and recovery handlers, this one leaves the pre-order in place.
	 */
	private void showPollError(int errCode, PaymentPollTask task) {
		if (errCode == 7) {
			switch (task.errorCode) {
			case RpcResponseCode.HTTP_ERROR:
				DialogHelper.createHttpLayerErrorDialog(this, true, 671)
						.show();
				break;
			case RpcResponseCode.JSON_GENERATION_ERROR:
				DialogHelper
						.createUnparsableJsonDialog(this, true, 672)
						.show();
				break;
			case RpcResponseCode.PARSING_ERROR:
				DialogHelper
						.createUnparsableJsonDialog(this, true, 673)
						.show();
				break;
			case RpcResponseCode.MP_ERROR:
				showPollErrorTag(task.errorTag);
				break;
			case RpcResponseCode.NO_NETWORK:
				DialogHelper.createNoNetworkDialog(this, true).show();
				break;
			default: // catch all
				Logger.debug(LOG_TAG, "Unhandled create order error ");
				break;
			}
		} else if (errCode == 6) {
			// Only ORDER_CANCELLED gets a dialog; any other returned status closes the activity
			// without setting a result.
			if (task.result.status.equals("ORDER_CANCELLED")) {
				DialogHelper.createOrderStatusCancelledDialog(this, true,
						917).show();
			} else {
				Logger.debug(LOG_TAG,
						"Failed on orderstatus. Need better handling of that");
				finish();
			}
		} else { // unknown error...
			DialogHelper.createGenericTechnicalErrorDialog(this, true,
					errCode + 590).show();
		}
	}

	/**
	 * Handles a failed place-order call. errCode 2 means the kind of failure is in task.errorCode,
	 * mapped to 47x codes, and an unlisted kind closes the activity. Any other errCode shows a
	 * technical error coded errCode plus 490, so 5 shows 495.
	 */
	private void showPlaceOrderError(int errCode,
			PlaceOrderTask task) {
		if (errCode == 2) {
			switch (task.errorCode) {
			case RpcResponseCode.HTTP_ERROR:
				DialogHelper.createHttpLayerErrorDialog(this, true, 471)
						.show();
				break;
			case RpcResponseCode.JSON_GENERATION_ERROR:
				DialogHelper.createUnparsableJsonDialog(this, true, 472)
						.show();
				break;
			case RpcResponseCode.PARSING_ERROR:
				DialogHelper.createUnparsableJsonDialog(this, true, 473)
						.show();
				break;
			case RpcResponseCode.MP_ERROR:
				showSubmitErrorTag(task.errorTag, task.errorMessage);
				break;
			case RpcResponseCode.NO_NETWORK:
				DialogHelper.createNoNetworkDialog(this, true).show();
				break;
			default: // catch all
				Logger.debug(LOG_TAG, "Unhandled create order error ");
				finish();
				break;
			}
		} else { // unknown error...
			DialogHelper.createGenericTechnicalErrorDialog(this, true,
					errCode + 490).show();
		}
	}

	/**
	 * Handles a failed create-order call. Unlike the other handlers it takes no errCode:
	 * onTaskFinished sends every result other than 111111 here. The kind of failure is read only
	 * from task.errorCode and maps to 27x codes, or to a 2xx tag code.
	 */
	private void showPaymentWindowError(CreateOrderTask task) {
		switch (task.errorCode) {
		case RpcResponseCode.HTTP_ERROR:
			DialogHelper.createHttpLayerErrorDialog(this, true, 271)
					.show();
			break;
		case RpcResponseCode.JSON_GENERATION_ERROR:
			DialogHelper.createUnparsableJsonDialog(this, true, 272)
					.show();
			break;
		case RpcResponseCode.PARSING_ERROR:
			DialogHelper.createUnparsableJsonDialog(this, true, 273)
					.show();
			break;
		case RpcResponseCode.MP_ERROR:
			showCreateOrderErrorTag(task.errorTag, task.errorMessage);
			break;
		case RpcResponseCode.NO_NETWORK:
			DialogHelper.createNoNetworkDialog(this, true).show();
			break;
		default: // catch all
			Logger.debug(LOG_TAG,
					"Unhandled create order error " + task.errorCode);
			break;
		}
	}

	/**
	 * Builds a MobilePay payment for the receipt and starts the MobilePay app for a result under
	 * MOBILE_PAY_ACTIVITY. Capture type RESERVE and a three second return delay are set on the
	 * shared installer before the intent is built.
	 */
	private void launchMobilePay(Receipt receipt, PaymentRequest pr) {
		Logger.debug(LOG_TAG, "launch mobile pay activity");

		MobilePayInstaller installer = MobilePayInstaller.getInstance();
		installer.setCaptureType(CaptureType.RESERVE);
		installer.setReturnSeconds(3);

		OrderInfo info = new OrderInfo();

		// The receipt id is zero padded to twelve digits, so id 4711 becomes 000000004711.
		String orderId = String.format("%012d", receipt.id);
		Logger.debug(LOG_TAG, "Setting order ID " + orderId);
		// amount is in minor units
		info.setPrice(new BigDecimal(receipt.total).divide(new BigDecimal(100)));
		info.setOrderId(orderId);

		Intent intent = installer.createPaymentIntent(info);

		try {
			startActivityForResult(intent, MOBILE_PAY_ACTIVITY);
			// The pre-order is stored only after the MobilePay app has started, so onCreate can
			// recover the order if MobilePay reopens this activity with INC_MOBILE_PAY. When the
			// app is missing nothing is stored and a download intent opens instead.
			app.getAppState().setPreOrder(pr);
		} catch (ActivityNotFoundException e) {
			Logger.debug(LOG_TAG, "Hello. Please download mobilepay.");

			startActivity(installer.createDownloadIntent(this));
		}
	}

	/**
	 * Maps a capture server tag to a dialog. On a retry most tags use an 8xx code instead of the
	 * 5xx one, matching the shifted codes in showCaptureError. NETS_TIME_OUT and
	 * UNABLE_TO_SEND_MAIL are not failures: the first moves to polling and the second finishes as
	 * a success. A null tag closes the activity.
	 */
	private void showCaptureErrorTag(PaymentRequest pr, String tag) {
		if (tag == null) {
			Logger.debug(LOG_TAG, "errorTag is null. it shouldn't be");
			finish();
			return;
		}

		if (tag.equals("ORDER_NOT_FOUND")) {
			if (pr.retry) {
				DialogHelper.createCaptureStatusErrorDialog(this, true, 801)
						.show();
			} else {
				DialogHelper.createGenericTechnicalErrorDialog(this, true, 501)
						.show();
			}
		} else if (tag.equals("UNKNOWN_ERROR")) {
			if (pr.retry) {
				DialogHelper.createCaptureStatusErrorDialog(this, true, 802)
						.show();
			} else {
				DialogHelper.createGenericTechnicalErrorDialog(this, true, 502)
						.show();
			}
		} else if (tag.equals("NO_CONNECTION_TO_NETS")) {
			DialogHelper.createNoNetsConnectionDialog(this, true, 503).show();
		} else if (tag.equals("NETS_TIME_OUT")) {
			// this one is positive...
			state = STATE_NEED_TO_POLL;
			advanceState();
		} else if (tag.equals("NETS_ERROR")) {
			DialogHelper.createNetsErrorDialog(this, true, 505).show();
		} else if (tag.equals("MOBILE_PAY_SIGNATURE_INVALID")) {
			if (pr.retry) {
				DialogHelper.createCaptureStatusErrorDialog(this, true, 806)
						.show();
			} else {
				DialogHelper
						.createMobilePaySignatureInvalidDialog(this, true, 506)
						.show();
			}
		} else if (tag.equals("VERSION_NOT_SUPPORTED")) {
			DialogHelper.createVersionNotSupportedDialog(this, true, 507)
					.show();
		} else if (tag.equals("PLATFORM_NOT_SUPPORTED")) {
			if (pr.retry) {
				DialogHelper.createPlatformNotSupportedDialog(this, true, 808)
						.show();
			} else {
				DialogHelper.createPlatformNotSupportedDialog(this, true, 508)
						.show();
			}
		} else if (tag.equals("CINT_TIME_OUT")) {
			if (pr.retry) {
				// CINT_TIME_OUT keeps code 509 in both cases; only the kind of dialog changes with
				// the retry flag.
				DialogHelper.createCaptureStatusErrorDialog(this, true, 509)
						.show();
			} else {
				DialogHelper.createGenericTechnicalErrorDialog(this, true, 509)
						.show();
			}
		} else if (tag.equals("UNABLE_TO_SEND_MAIL")) {
			// treated as a positive response
			state = PurchaseActivity.STATE_SEND_MAIL;
			advanceState();
		} else if (tag.equals("TRANSACTION_ID_MISTMATCH")) {
			if (pr.retry) {
				DialogHelper.createCaptureStatusErrorDialog(this, true, 811)
						.show();
			} else {
				DialogHelper.createGenericTechnicalErrorDialog(this, true, 511)
						.show();
			}
		} else if (tag.equals("NETS_AUTH_FAILURE")) {
			DialogHelper.createGenericNetsErrorDialog(this, true, 512).show();
		} else if (tag.equals("ORDER_CANCELLED")) {
			DialogHelper.createOrderCancelledDialog(this, true,
					pr.retry ? 814 : 514).show();
		} else { // everything else... unhandled or differentiated
			if (pr.retry) {
				DialogHelper.createCaptureStatusErrorDialog(this, true, 850)
						.show();
			} else {
				DialogHelper.createGenericTechnicalErrorDialog(this, true, 550)
						.show();
			}
		}
	}

	/**
	 * Maps a server tag from the recovery status request to a 9xx dialog code. Unlike the capture
	 * mapping, no tag moves the flow forward. A null tag closes the activity.
	 */
	private void showInterruptErrorTag(String tag) {
		if (tag == null) {
			Logger.debug(LOG_TAG, "errorTag is null. it shouldn't be");
			finish();
			return;
		}

		if (tag.equals("ORDER_NOT_FOUND")) {
			DialogHelper.createOrderStatusErrorDialog(this, true, 901).show();
		} else if (tag.equals("UNKNOWN_ERROR")) {
			DialogHelper.createOrderStatusErrorDialog(this, true, 902).show();
		} else if (tag.equals("MOBILE_PAY_SIGNATURE_INVALID")) {
			DialogHelper.createOrderStatusErrorDialog(this, true, 906).show();
		} else if (tag.equals("VERSION_NOT_SUPPORTED")) {
			DialogHelper.createVersionNotSupportedDialog(this, true, 907)
					.show();
		} else if (tag.equals("PLATFORM_NOT_SUPPORTED")) {
			DialogHelper.createPlatformNotSupportedDialog(this, true, 908)
					.show();
		} else if (tag.equals("CINT_TIME_OUT")) {
			DialogHelper.createOrderStatusErrorDialog(this, true, 909)
					.show();
		} else if (tag.equals("TRANSACTION_ID_MISTMATCH")) {
			DialogHelper.createOrderStatusErrorDialog(this, true, 911).show();
		} else if (tag.equals("ORDER_CANCELLED")) {
			DialogHelper.createOrderCancelledDialog(this, true, 917).show();
		} else { // everything else... unhandled or differentiated
			DialogHelper.createOrderStatusErrorDialog(this, true, 914).show();
		}
	}

	/**
	 * Maps a create-order server tag to a 2xx dialog code, with 250 for any tag not listed.
	 * WEB_SHOP_IS_CLOSED also passes the server's error message to its dialog. A null tag closes
	 * the activity.
	 */
	private void showCreateOrderErrorTag(String tag, String errorMessage) {
		if (tag == null) {
			Logger.debug(LOG_TAG, "errorTag is null. it shouldn't be");
			finish();
			return;
		}

		if (tag.equals("EMAIL_NOT_VALID")) {
			DialogHelper.createEmailNotValidDialog(this, true, 201).show();
		} else if (tag.equals("VERSION_NOT_SUPPORTED")) {
			DialogHelper.createVersionNotSupportedDialog(this, true, 202)
					.show();
		} else if (tag.equals("PLATFORM_NOT_SUPPORTED")) {
			DialogHelper.createPlatformNotSupportedDialog(this, true, 203)
					.show();
		} else if (tag.equals("CHANNEL_NOT_SUPPORTED")) {
			DialogHelper.createPlatformNotSupportedDialog(this, true, 204)
					.show();
		} else if (tag.equals("WEB_SHOP_IS_CLOSED")) {
			DialogHelper.createWebshopClosedDialog(this, true, errorMessage,
					205).show();
		} else if (tag.equals("PRODUCT_NOT_FOUND")) {
			DialogHelper.createProductNotFoundDialog(this, true, 206).show();
		} else if (tag.equals("AMOUNT_OUT_OF_RANGE")) {
			DialogHelper.createAmountOutOfRangeDialog(this, true, 207).show();
		} else if (tag.equals("PRIORITY_OUT_OF_RANGE")) {
			DialogHelper.createPriorityOutOfRangeDialog(this, true, 208)
					.show();
		} else if (tag.equals("UNKNOWN_ERROR")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 209)
					.show();
		} else { // everything else... unhandled or differentiated
			Logger.debug(LOG_TAG, "unhandled createorder error tag"
					+ tag);
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 250)
					.show();
		}
	}

	/**
	 * Must run before the first advanceState, because the STARTED and INTERRUPTED steps write to
	 * statusSwitcher.
	 */
	private void initViews() {
		setContentView(R.layout.purchasing);
		statusSwitcher = (TextSwitcher) findViewById(R.id.purchasing_ts_status);
		progressBar = (ProgressBar) findViewById(R.id.purchasing_sp_progressbar);
	}

	/**
	 * Explains why a recovered order cannot be finalized. It is called when the status request
	 * worked but the status was not PAIDINMOBILEPAY. A missing result or status gets 915, the code
	 * also used for request errors.
	 */
	private void showOrderStatusError(int errCode, OrderStatusTask task) {
		app.getAppState().clearPreOrder();

		if (task.result == null || task.result.status == null) {
			DialogHelper.createOrderStatusErrorDialog(this, true, 915).show();
			return;
		}

		if (task.result.status.equals("READYFORPAYMENTMOBILEPAY")) {
			DialogHelper.createOrderStatusNotPaidDialog(this, true, 913)
					.show();
		} else if (task.result.status.equals("REFUNDED")) {
			DialogHelper.createOrderStatusRefundedDialog(this, true, 916)
					.show();
		} else if (task.result.status.equals("ORDER_CANCELLED")) {
			DialogHelper.createOrderStatusCancelledDialog(this, true, 917)
					.show();
		} else { // fall back. Unknow error.
			DialogHelper.createOrderStatusErrorDialog(this, true, 914).show();
		}
	}

	/**
	 * Tags from the poll task use 6xx codes that mirror the 5xx codes in showCaptureErrorTag. The
	 * exception is NETS_TIME_OUT, which here is an error (604) instead of a reason to poll.
	 */
	private void showPollErrorTag(String tag) {
		if (tag == null) {
			Logger.debug(LOG_TAG, "errorTag is null. it shouldn't be");
			finish();
			return;
		}

		if (tag.equals("ORDER_NOT_FOUND")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 601)
					.show();
		} else if (tag.equals("UNKNOWN_ERROR")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 602)
					.show();
		} else if (tag.equals("NO_CONNECTION_TO_NETS")) {
			DialogHelper.createNoNetsConnectionDialog(this, true, 603).show();
		} else if (tag.equals("NETS_TIME_OUT")) {
			DialogHelper.createNoNetsConnectionDialog(this, true, 604).show();
		} else if (tag.equals("NETS_ERROR")) {
			DialogHelper.createNetsErrorDialog(this, true, 605).show();
		} else if (tag.equals("MOBILE_PAY_SIGNATURE_INVALID")) {
			DialogHelper
					.createMobilePaySignatureInvalidDialog(this, true, 606)
					.show();
		} else if (tag.equals("VERSION_NOT_SUPPORTED")) {
			DialogHelper.createVersionNotSupportedDialog(this, true, 607)
					.show();
		} else if (tag.equals("PLATFORM_NOT_SUPPORTED")) {
			DialogHelper.createPlatformNotSupportedDialog(this, true, 608)
					.show();
		} else if (tag.equals("CINT_TIME_OUT")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 609)
					.show();
		} else if (tag.equals("TRANSACTION_ID_MISTMATCH")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 611)
					.show();
		} else if (tag.equals("NETS_AUTH_FAILURE")) {
			DialogHelper.createGenericNetsErrorDialog(this, true, 612).show();
		} else if (tag.equals("ORDER_CANCELLED")) {
			DialogHelper.createOrderCancelledDialog(this, true, 617).show();
		} else { // everything else... unhandled or differentiated
			// Unlisted tags show 650, the 6xx counterpart of the 550 fallback in
			// showCaptureErrorTag.
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 650)
					.show();
		}
	}

	/**
	 * Maps a place-order server tag to a 4xx dialog code. HASHCODE_MISSING and CARD_NOT_FOUND
	 * share one dialog but keep different codes. A null tag closes the activity.
	 */
	private void showSubmitErrorTag(String tag, String errorMessage) {
		if (tag == null) {
			Logger.debug(LOG_TAG, "errorTag is null. it shouldn't be");
			finish();
			return;
		}

		if (tag.equals("WEB_SHOP_IS_CLOSED")) {
			DialogHelper.createWebshopClosedDialog(this, true, errorMessage,
					401).show();
		} else if (tag.equals("ORDER_NOT_FOUND")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 402)
					.show();
		} else if (tag.equals("UNKNOWN_ERROR")) {
			DialogHelper.createGenericTechnicalErrorDialog(this, true, 403)
					.show();
		} else if (tag.equals("NO_CONNECTION_TO_NETS")) {
			DialogHelper.createNoNetsConnectionDialog(this, true, 404).show();
		} else if (tag.equals("NETS_TIME_OUT")) {
			DialogHelper.createNoNetsConnectionDialog(this, true, 405).show();
		} else if (tag.equals("NETS_ERROR")) {
			DialogHelper.createNetsErrorDialog(this, true, 406).show();
		} else if (tag.equals("VERSION_NOT_SUPPORTED")) {
			DialogHelper.createVersionNotSupportedDialog(this, true, 407)
					.show();
		} else if (tag.equals("PLATFORM_NOT_SUPPORTED")) {
			DialogHelper.createPlatformNotSupportedDialog(this, true, 408)
					.show();
		} else if (tag.equals("PAYMENTMETHOD_INVALID")) {
			DialogHelper.createPaymentMethodInvalidDialog(this, true, 409)
					.show();
		} else if (tag.equals("HASHCODE_MISSING")) {
			DialogHelper.createPaymentMethodErrorDialog(this, true, 410).show();
		} else if (tag.equals("CARD_NOT_FOUND")) {
			DialogHelper.createPaymentMethodErrorDialog(this, true, 411).show();
		}
	}

	/**
	 * Runs the step for the current state: start a task, launch a payment screen, or finish.
	 * Callers set state first and then call this. Steps that launch a screen set a waiting state
	 * and call this again, which does nothing more but leaves in state the value
	 * onSaveInstanceState will store.
	 */
	private void advanceState() {
		// update the status string
		Resources res = getResources();

		PaymentRequest pr = app.getSessionState().getPaymentRequest();
		// With no payment request in the session, no step runs and the state is left as it is.
		if (pr == null) {
			// nothing to do without a payment request
			return;
		}

		// Read once here; only the ORDER_PLACED step uses it, for the MobilePay order id and
		// price.
		Receipt receipt = app.getSessionState().getReceipt(); // grab reference
																// here

		switch (state) {
		case STATE_STARTED:
			// proceed to create the order
			Logger.debug(LOG_TAG, "STATE_STARTED");
			paymentTask = new CreateOrderTask(this);
			statusSwitcher.setCurrentText(res
					.getString(R.string.purchasing_calling_payment_window));
			paymentTask.execute();
			break;

		case STATE_ORDER_CREATED:
			Logger.debug(LOG_TAG, "STATE_ORDER_CREATED");
			orderTask = new PlaceOrderTask(this);
			orderTask.execute();
			break;

		case STATE_ORDER_FINALIZED:
		case STATE_PAYMENT_ACCEPTED:
			// waiting for the payment activity to return
			break;

		case STATE_ORDER_PLACED:
			Logger.debug(LOG_TAG, "STATE_ORDER_PLACED");

			// launch nets or mobile pay according to type
			if (pr.paymentMethod == 1030) {
				// Payment method 1030 goes to MobilePay, and 1000, 1010 and 1020 go to
				// NetsActivity; any other value closes the activity.
				launchMobilePay(receipt, pr);
				// The state moves to waiting at once, so onActivityResult carries the flow on. If
				// the activity is recreated, the saved waiting state keeps it from launching
				// MobilePay a second time.
				state = PurchaseActivity.STATE_PAYMENT_ACCEPTED;
				advanceState();
			} else if (pr.paymentMethod == 1020
					|| pr.paymentMethod == 1000
					|| pr.paymentMethod == 1010) {

				Intent i = new Intent(this, NetsActivity.class);
				startActivityForResult(i, NETS_ACTIVITY);
				// Same waiting pattern as for MobilePay, with ORDER_FINALIZED as the state that
				// waits for NetsActivity.
				state = PurchaseActivity.STATE_ORDER_FINALIZED;

				advanceState();
			} else {
				// ERROR CASE, THIS SHOULD NOT HAPPEN.
				Logger.debug(LOG_TAG,
						"unknown payment method " + pr.paymentMethod);
				finish();
			}
			break;

		case STATE_PAYMENT_FINALIZED:
			Logger.debug(LOG_TAG, "STATE PAYMENT FINALIZED");
			// The order is placed and paid. Finalize order
			captureTask = new CaptureTask(this);
			captureTask.execute();

			break;

		case STATE_NEED_TO_POLL:
			// poll the order status
			Logger.debug(LOG_TAG, "STATE_NEED_TO_POLL");
			// Reached when a non-MobilePay capture returns errCode 6, or when a capture returns
			// the NETS_TIME_OUT tag.
			pollTask = new PaymentPollTask(this);
			pollTask.execute();

			break;

		case STATE_SEND_MAIL:
			// ok, we're pretty much done here.
			// set the result here. finish the activity
			setResult(Activity.RESULT_OK);
			// This is the only place a result is set; every other finish leaves the activity's
			// default result.
			finish();
			break;

		case STATE_INTERRUPTED:
			// ok the activity was interrupted and we have to recover somehow
			// check the order status

			statusSwitcher.setCurrentText(res
					.getString(R.string.purchasing_was_interrupted));
			// Asks the server for the order's status. onTaskFinished moves to capture if the order
			// is paid and otherwise shows why not.
			recoveryTask = new OrderStatusTask(this);
			recoveryTask.execute();
			break;

		default:
			// catch all... dont crash, just finish
			finish();
			break;
		}
	}

	/**
	 * Receives every task result and matches the task by reference against the stored task fields.
	 * Success codes differ by task: 111111 for create order, 1 for place order, capture and poll,
	 * and 21111 for the recovery status request. Anything else goes to that task's error handler.
	 */
	@Override
	public void onTaskFinished(AsyncTask task, int errCode) {
		if (task == paymentTask) {
			if (errCode == 111111) {
				state = PurchaseActivity.STATE_ORDER_CREATED;
				advanceState();
			} else {
				showPaymentWindowError((CreateOrderTask) task);
			}
		} else if (task == orderTask) {
			if (errCode == 1) {
				state = PurchaseActivity.STATE_ORDER_PLACED;
				advanceState();
			} else {
				showPlaceOrderError(errCode, (PlaceOrderTask) task);
			}
		} else if (task == captureTask) {
			if (errCode == 1) {
				Logger.debug(LOG_TAG, "Taskcapture went well");
				state = PurchaseActivity.STATE_SEND_MAIL;
				// Cleared before advancing, so a captured order is not recovered again on a later
				// MobilePay relaunch.
				app.getAppState().clearPreOrder();
				advanceState();
			} else {
				showCaptureError(errCode, (CaptureTask) task);
			}
		} else if (task == pollTask) {
			if (errCode == 1) {
				Logger.debug(LOG_TAG, "Taskgetorderstatus went well");
				state = PurchaseActivity.STATE_SEND_MAIL;
				advanceState();
			} else {
				showPollError(errCode, (PaymentPollTask) task);
			}
		} else if (task == recoveryTask) {
			if (errCode == 21111) {
				Logger.debug(LOG_TAG,
						"Taskgetorderstatus went well for this one");
				// what is the status. is the payment complete and good... or
				// should we poll?
				if (recoveryTask.result.status.equals("PAIDINMOBILEPAY")) {
					// paid... finalize order
					state = PurchaseActivity.STATE_PAYMENT_FINALIZED;
					// Only PAIDINMOBILEPAY resumes the flow. It goes straight to capture, skipping
					// the create and place steps, because onCreate only recovers a pre-order with
					// a non-zero order id.
					advanceState();
				} else {
					showOrderStatusError(errCode, (OrderStatusTask) task);
				}
			} else {
				showInterruptError(errCode, (OrderStatusTask) task);
			}
		}
	}

	/**
	 * Continues the flow after NetsActivity or MobilePay returns, told apart by request code. For
	 * Nets, RESULT_OK moves to capture. RESULT_CANCELED and the codes 11, 21 and 31 close the
	 * activity, and 41 shows a dialog and leaves it open. Any other code is ignored, and the state
	 * stays waiting.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// this is called when nets or mobilepay activity returns...
		// we need to update state and continue

		if (requestCode == NETS_ACTIVITY) {
			Logger.debug(LOG_TAG, "Nets activity returned");
			switch (resultCode) {
			case Activity.RESULT_OK:
				// update state to PAYMENT FINALIZED
				state = PurchaseActivity.STATE_PAYMENT_FINALIZED;
				advanceState();
				break;

			case Activity.RESULT_CANCELED:
				Logger.debug(LOG_TAG, "nets transaction cancelled");
				// payment cancelled. finish
				finish();
				break;

			case 11:
				Logger.debug(LOG_TAG, "Payment was cancelled");
				// NETS cancelled
				finish();
				break;

			case 21:
				Logger.debug(LOG_TAG, "webview timeout");
				// NETS timed out
				finish();
				break;

			case 31:
				Logger.debug(LOG_TAG, "back pressed");
				finish();
				break;

			case 41:
				// NETS failed
				DialogHelper.createGenericNetsErrorDialog(this, true, 10001).show();
				break;

			default:
				break;
			}
		}

		if (requestCode == MOBILE_PAY_ACTIVITY) {
			// The SDK decodes MobilePay's result and reports it through the callback below.
			MobilePayInstaller.getInstance().handleResult(resultCode,
					data, new ResultCallback() {

						@Override
						public void onSuccess(final Transaction transaction) {
							Logger.debug(LOG_TAG,
									"mobilepay success... load next step");

							PaymentRequest pr = app.getSessionState()
									.getPaymentRequest();
							// The signature and transaction id from MobilePay are stored on the
							// session's payment request before the capture step runs.
							pr.mobilePaySignature = transaction.getSignature();
							pr.transactionId = transaction.getId();
							state = PurchaseActivity.STATE_PAYMENT_FINALIZED;
							advanceState();
						}

						@Override
						public void onFailure(final FailureResult error) {

							// ok clear the app
							app.getAppState().clearPreOrder();

							// Failure codes 0 to 12 each map to dialog code 700 plus the code, so
							// 6 shows a timeout dialog coded 706; any other code shows 799. Only
							// codes 3, 6, 7, 8 and 10 get their own dialog kinds.
							switch (error.getErrorCode()) {
							case 1:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 701)
										.show();
								break;
							case 3:
								DialogHelper.createMobilePayUpdateAppDialog(
										PurchaseActivity.this, true, 703)
										.show();
								break;
							case 2:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 702)
										.show();
								break;
							case 0:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 700)
										.show();
								break;
							case 4:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 704)
										.show();
								break;
							case 5:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 705)
										.show();
								break;
							case 6:
								DialogHelper.createMobilePayTimeoutDialog(
										PurchaseActivity.this, true, 706)
										.show();
								break;
							case 7:
								DialogHelper.createMobilePayLimitsDialog(
										PurchaseActivity.this, true, 707)
										.show();
								break;
							case 8:
								DialogHelper.createMobilePayMerchantTimeoutDialog(
										PurchaseActivity.this, true, 708)
										.show();
								break;
							case 9:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 709)
										.show();
								break;
							case 10:
								DialogHelper.createMobilePaySdkOutdatedDialog(
										PurchaseActivity.this, true, 710)
										.show();
								break;
							case 11:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 711)
										.show();
								break;
							case 12:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 712)
										.show();
								break;
							default:
								DialogHelper.createGenericMobilePayErrorDialog(
										PurchaseActivity.this, true, 799).show();
							}

							Logger.debug(LOG_TAG, "mobilepay failed "
									+ error.getErrorMessage() + ":"
									+ error.getErrorCode());
						}

						@Override
						public void onCancel() {

							// clear the app
							app.getAppState().clearPreOrder();

							// A cancel clears the pre-order and closes without a dialog, unlike a
							// failure.
							Logger.debug(LOG_TAG, "mobilepay canceled");
							// mobilepay was cancelled. Finish
							finish();

						}
					});
		}
	}

	/**
	 * Picks the starting state, builds the views and then runs that state's step. The state is the
	 * saved one after recreation, STATE_INTERRUPTED when launched with the INC_MOBILE_PAY extra,
	 * and STATE_STARTED otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Falls back to STATE_STARTED when no state was saved. After a restore,
			// advanceState runs the step for that state again, so a task that was in flight is
			// started anew. The waiting states keep waiting for onActivityResult.
			state = savedInstanceState.getInt(stateKey, STATE_STARTED);
		} else {

			// check if the activity was recreated due to mobile pay
			// intent
			Intent intent = this.getIntent();
			if (intent.getExtras() != null
					&& intent.getExtras().getBoolean("INC_MOBILE_PAY",
							false)) {

				// set incoming = something else than default
				state = PurchaseActivity.STATE_INTERRUPTED;

				PaymentRequest pr = app.getAppState().getPreOrder();
				// A missing pre-order or an order id of 0 leaves nothing to recover, so the
				// pre-order is cleared and the activity closes before any view is built.
				if (pr == null || pr.orderId == 0L) {
					Logger.debug(LOG_TAG,
							"No order id.... clearing the pod");
					app.getAppState().clearPreOrder();
					finish();
					return;
				}

				// On a retry, later capture error dialogs use their retry codes: an offset of 300,
				// or the 8xx set in showCaptureErrorTag.
				pr.retry = true;
				// Puts the recovered request back in the session, because advanceState and the
				// error handlers read it from there.
				app.getSessionState().setPaymentRequest(pr);

			} else {
				state = PurchaseActivity.STATE_STARTED;
			}
		}

		// set up the layout
		initViews();

		// execute callsequence below
		advanceState();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.debug(LOG_TAG, "onSaveInstanceState");
		// Only the state int goes into the bundle; the task fields and the app's session data are
		// not saved here.
		outState.putInt(stateKey, state);
	}

}
