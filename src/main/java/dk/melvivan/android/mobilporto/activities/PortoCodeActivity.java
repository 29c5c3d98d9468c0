/*
 * Shows the code of the current purchase. showOrder reads the session receipt, finds its history
 * item by id, and fills the layout with that code. It also picks an info text and an info image
 * from the app variant, the item's priority and its geo area, and sets up a receipt button.
 * orderId is shared between showOrder and onClick, which opens ReceiptActivity for that order.
 * showOrder uses app, so it runs only after BaseActivity.onCreate.
 */
package dk.melvivan.android.mobilporto.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.melvivan.android.mobilporto.PortoTextFormatter;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.melvivan.android.mobilporto.data.Receipt;
import dk.postdanmark.android.mobilporto.R;

import java.util.HashMap;

public class PortoCodeActivity extends BaseActivity implements
		View.OnClickListener{
	private TextView codeText = null;
	private TextView pdkText = null;
	private TextView dateAndTypeText = null;
	private TextView rememberText = null;
	private ImageView infoImage = null;
	private View receiptButton = null;
	
	private Bitmap donationStamp = null;
	private ImageView donationStampView = null;

	/**
	 * Stays -1 until showOrder copies the receipt id into it; onClick sends this value as the
	 * "orderid" extra.
	 */
	private long orderId = -1;

	/**
	 * Keys into the server text map from the session state, read only in the quick variant; any
	 * key the map lacks falls back to a string resource.
	 */
	private final String receiptLetterTextKey = "APP_RECEIPT_INFO1_LETTER_TEXT";
	private final String receiptQuickTextKey = "APP_RECEIPT_INFO1_QUICK_TEXT";
	private final String receiptInfo2QuickTextKey = "APP_RECEIPT_INFO2_QUICK_TEXT";
	
	private void showOrder() {

		String portoCodeInfo = null;
		
		Receipt r = app.getSessionState().getReceipt();
		// Without a receipt the activity closes before any layout is set, so nothing is drawn.
		if (r == null) {
			Logger.error("MPORTO.PORTOCODEACT", "Something is wrong with order");
			finish();
			return;
		}
		else {
			orderId = r.id;
		}

		// The history item is looked up by the receipt id; a missing item closes the activity
		// after a toast.
		HistoryItem historyItem = app.getCardStore().findHistoryItem(orderId);
		if (historyItem == null) {
			Toast.makeText(this, "Hmm... ikke noget history item",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Things we want to present
		String orderCode = historyItem.code;
		int orderPrice = historyItem.price;
		int orderPriority = historyItem.priority;
		int orderWeight = historyItem.weight;
		int orderGeoAreaId = historyItem.geoArea;

		String receiptQuickCodeInfo = null;
		String receiptRememberToType = null;
		String defaultRemember = null;
		String defaultCodeInfo = null;

		// The layout is set here, after both checks pass, so views exist only for a valid order.
		setContentView(R.layout.portocode);
		pdkText = (TextView) findViewById(R.id.portocode_tv_pdkbig);
		codeText = (TextView) findViewById(R.id.portocode_tv_portocode);
		dateAndTypeText = (TextView) findViewById(R.id.portocode_tv_date_and_type);
		rememberText = (TextView) findViewById(R.id.portocode_tv_remember_to_type_b);
		infoImage = (ImageView) findViewById(R.id.portocode_iv_code_info);
		donationStampView = (ImageView) findViewById(R.id.portocode_iv_donationstamp);
		if (donationStamp != null) {
			donationStampView.setImageBitmap(donationStamp);
			donationStampView.setVisibility(View.VISIBLE);
		}
		// Each dash-separated group goes on its own line, while the large text below shows the
		// same code with the dashes turned into spaces.
		codeText.setText(orderCode.replace('-', '\n'));
		String spacedCode = PortoTextFormatter.dashesToSpaces(orderCode);
		String formattedDate = null;
		String date = null;
		String base = null;
		pdkText.setText(spacedCode);

		// In the quick variant the date/type text comes from server or default templates filled
		// from the history item; otherwise it is built from the expiry date and the porto label.
		if (app.isQuickVariant()) {
			HashMap<String, String> serverTexts = app.getSessionState().getTexts();
			if (serverTexts != null) {
				receiptQuickCodeInfo = serverTexts.get(receiptQuickTextKey);
				receiptRememberToType = serverTexts.get(receiptInfo2QuickTextKey);
				portoCodeInfo = serverTexts.get(receiptLetterTextKey);
			}
			if (null == receiptQuickCodeInfo) {
				defaultCodeInfo = getResources().getString(R.string.portocode_quick_info);
				receiptQuickCodeInfo = defaultCodeInfo;
			}
			if (null == receiptRememberToType) {
				defaultRemember = getResources().getString(R.string.portocode_remember_to_type_q);
				receiptRememberToType = defaultRemember;
			}
			if (null == portoCodeInfo) {
				portoCodeInfo = getResources().getString(R.string.portocode_letter_info);
			}
			
			String totalString = PortoTextFormatter.applyTemplate(portoCodeInfo, receiptQuickCodeInfo, historyItem);
			dateAndTypeText.setText(totalString);
			
			// Priority 2010 is the B (non-quick) letter: no remember-to-type hint
			if (orderPriority == 2010) {
				// In the quick variant the remember hint is hidden for priority 2010 and shown for
				// every other priority; the non-quick branch below does the reverse.
				rememberText.setVisibility(View.GONE);
			}
			else {
				rememberText.setText(receiptRememberToType);
				rememberText.setVisibility(View.VISIBLE);
			}
			
			// One of four drawables is chosen from priority (2010 or any other) and geo area (1 or
			// any other); for example priority 2010 with area 3 gives new_code_info_b_land.
			int imageId = -1;
			if (orderPriority == 2010) {
				switch (orderGeoAreaId) {
					case 1:
						imageId = R.drawable.new_code_info_b_danmark;
						break;
					default:
						imageId = R.drawable.new_code_info_b_land;
						break;
				}
			}
			else {
				switch (orderGeoAreaId) {
					case 1:
						imageId = R.drawable.new_code_info_quick_danmark;
						break;
					default:
						imageId = R.drawable.new_code_info_quick_land;
						break;
				}
			}
			infoImage.setImageResource(imageId);
			
		}
		else {
			date = PortoTextFormatter.formatDate(historyItem.expireDate);
			// The text is the expires-on string, a space, the formatted expiry date, then
			// portocode_for_a formatted with the porto label, joined in that order.
			portoCodeInfo = getResources().getString(R.string.portocode_expires_on);
			base = String.format(getResources().getString(R.string.portocode_for_a), PortoTextFormatter.formatPortoLabel(historyItem)); 
			formattedDate = portoCodeInfo + " " + date + base;
			dateAndTypeText.setText(formattedDate);
			
			if (orderPriority == 2010) {
				// Here the hint keeps whatever text the layout gives it; only its visibility
				// depends on priority.
				rememberText.setVisibility(View.VISIBLE);
			}
			else {
				rememberText.setVisibility(View.GONE);
			}
			
			int imageId = -1;
			if (orderPriority == 2010) {
				switch (orderGeoAreaId) {
					case 1:
						imageId = R.drawable.code_danmark_info_b;
						break;
					default:
						imageId = R.drawable.code_land_info_b;
						break;
				}
			}
			else {
				switch (orderGeoAreaId) {
					case 1:
						imageId = R.drawable.code_danmark_info;
						break;
					default:
						imageId = R.drawable.code_land_info;
						break;
				}
			}
			// Same four-way choice as in the quick branch, but from the non-quick drawable set.
			infoImage.setImageResource(imageId);
			
		}
		
		receiptButton = findViewById(R.id.portocode_bt_view_receipt);
		// The activity is the listener, and onClick tells this button apart by comparing the view
		// instance.
		receiptButton.setOnClickListener(this);
		receiptButton.setVisibility(View.VISIBLE);

		findViewById(R.id.portocode_tv_donation_thanx).setVisibility(View.GONE);
		
		// The tab is set before updateBottomBar so the bar is drawn with tab 20 selected.
		selectedTab = 20;
		updateBottomBar();
		// The dialog is shown only after the layout is complete, and only when the receipt mail
		// was not sent.
		if (r.mailNotSent) {
			// Unable to mail dialog
			DialogHelper.createUnableToSendMailDialog(PortoCodeActivity.this, false, 510).show();	
		}
	}
	
	/**
	 * Only delegates to the base class; unlike the preferences screen it does not finish
	 * afterwards.
	 */
	@Override
	public void clickedMobilePorto(View v) {
		super.clickedMobilePorto(v);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	
	
	@Override
    public void onClick(View v) {
		if (v == receiptButton) {
			// The receipt screen gets the order id and launch mode 1 as extras.
			Intent receiptIntent = new Intent(this, ReceiptActivity.class);
			receiptIntent.putExtra("orderid", orderId);
			receiptIntent.putExtra("launchmode", 1);
			startActivity(receiptIntent);
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("MPORTO.PORTOCODEACT", "onCreate");
		// The app is flagged before the order is shown, on every creation including recreation.
		app.setNeedsSelectionReset(true);

		//Check if we have an instance
		if(savedInstanceState != null){
			showOrder();
		}
		else{
			Logger.debug("MPORTO.PORTOCODEACT", "starting from intent");
			showOrder();
		}
	}
	
	@Override
	public void onPause(){
	 		super.onPause();
	}
	
	@Override
	public void onResume(){
			super.onResume();
	}

} // end class
