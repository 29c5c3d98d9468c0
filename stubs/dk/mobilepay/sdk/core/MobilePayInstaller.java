package dk.mobilepay.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import dk.melvivan.payment.model.OrderInfo;
import dk.melvivan.payment.model.Transaction;
import dk.mobilepay.sdk.core.model.FailureResult;

import java.math.BigDecimal;

/**
 * Stand-in for the MobilePay app-switch SDK. MobilePay is a billing service and is not rebuilt:
 * this only builds the Intents the app sends and reads the result Intent it gets back. It answers
 * "not installed" unless the MobilePay app's package is on the device, which only a test
 * installs, and it hands on only what that result Intent says.
 */
public class MobilePayInstaller {

	public static final String PACKAGE = "dk.danskebank.mobilepay";
	public static final String ACTION_PAYMENT = PACKAGE + ".PAYMENT";
	public static final String EXTRA_MERCHANT_ID = "merchant_id";
	public static final String EXTRA_PRICE = "price";
	public static final String EXTRA_ORDER_ID = "order_id";
	public static final String EXTRA_CAPTURE_TYPE = "capture_type";
	public static final String EXTRA_RETURN_SECONDS = "return_seconds";
	public static final String EXTRA_TRANSACTION_ID = "transaction_id";
	public static final String EXTRA_SIGNATURE = "signature";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_ERROR_TEXT = "error_text";

	private static MobilePayInstaller instance = null;

	private String merchantId = null;
	private CaptureType captureType = CaptureType.RESERVE;
	private int returnSeconds = 0;

	public static synchronized MobilePayInstaller getInstance() {
		if (instance == null) {
			instance = new MobilePayInstaller();
		}
		return instance;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	/** Is the MobilePay app installed? */
	public boolean isMobilePayInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** An Intent that opens the MobilePay app's store page. */
	public Intent createDownloadIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
	}

	public void setCaptureType(CaptureType captureType) {
		this.captureType = captureType;
	}

	public void setReturnSeconds(int returnSeconds) {
		this.returnSeconds = returnSeconds;
	}

	/** The Intent that asks the MobilePay app to pay: the price and the order id. */
	public Intent createPaymentIntent(OrderInfo payment) {
		Intent intent = new Intent(ACTION_PAYMENT);
		intent.setPackage(PACKAGE);
		intent.putExtra(EXTRA_MERCHANT_ID, merchantId);
		intent.putExtra(EXTRA_PRICE, payment.getPrice().toPlainString());
		intent.putExtra(EXTRA_ORDER_ID, payment.getOrderId());
		intent.putExtra(EXTRA_CAPTURE_TYPE, captureType.name());
		intent.putExtra(EXTRA_RETURN_SECONDS, returnSeconds);
		return intent;
	}

	/** Hands the MobilePay app's answer on: success, failure (with its code) or cancel. */
	public void handleResult(int resultCode, Intent data, ResultCallback callback) {
		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TRANSACTION_ID)) {
			String price = data.getStringExtra(EXTRA_PRICE);
			callback.onSuccess(new Transaction(data.getStringExtra(EXTRA_TRANSACTION_ID), data.getStringExtra(EXTRA_ORDER_ID),
					data.getStringExtra(EXTRA_SIGNATURE), price == null ? null : new BigDecimal(price)));
		} else if (data != null && data.hasExtra(EXTRA_ERROR_CODE)) {
			callback.onFailure(new FailureResult(data.getIntExtra(EXTRA_ERROR_CODE, 0), data.getStringExtra(EXTRA_ERROR_TEXT)));
		} else {
			callback.onCancel();
		}
	}

	public String getVersionName() {
		return "stand-in";
	}

	public int getVersionCode() {
		return 0;
	}
}
