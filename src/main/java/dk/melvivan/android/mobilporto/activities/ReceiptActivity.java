/*
 * Shows the receipt of one purchase, looked up by order id in the card store, and reports back to
 * the caller how the user left it. The order id and a launch mode come from the saved state or the
 * intent; an id of 0 closes the activity at once, otherwise showReceipt fills the receipt layout
 * from the history item. The launch mode decides which bottom-bar tab is highlighted, and whether
 * the history and porto tabs navigate through the base class or finish with a numeric result for
 * the caller.
 */
package dk.melvivan.android.mobilporto.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.PortoTextFormatter;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.postdanmark.android.mobilporto.R;

/**
 * Shows a receipt
 * 
 * 
 */
public class ReceiptActivity extends BaseActivity {

    /**
     * 0 means no order; onCreate finishes the activity when the value is still 0 after reading the
     * state or intent.
     */
    private long orderId = 0;
    /**
     * Mode 2 returns tab clicks to the caller as results, while mode 1 lets the base class
     * navigate; 1 is the default.
     */
    private int launchMode = 1;

    /**
     * Always reports RESULT_OK; the action code travels in the "result" extra, e.g. 444 after the
     * history tab in mode 2.
     */
    private void finishWithResult(int action) {
        Intent i = new Intent();
        i.putExtra("result", action);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Show the receipt for the current order id.
     */
    public void showReceipt() {

        setContentView(R.layout.receipt);
        Resources r = getResources();

        // Precondition: the store holds an item for orderId, because the code below dereferences
        // it directly.
        HistoryItem item = app.getCardStore().findHistoryItem(orderId);

        // 0. Layout
        TextView infoText = (TextView) findViewById(R.id.receipt_tv_portoinfo);
        TextView infoText2 = (TextView) findViewById(R.id.receipt_tv_remember_the_q);

        // Both branches format the main text the same way; they differ only in the second line,
        // which appears only for quick items of priority 2000 whose session text exists.
        if (item.isQuick()) {
            String line;
            line = PortoTextFormatter.formatReceipt(item);
            infoText.setText(line);

            if (item.priority == 2000) {
                String text = app.getSessionState().getText("APP_RECEIPT_INFO2_QUICK_TEXT");
                // A missing session text hides the line instead of showing an empty one.
                if (text == null) {
                    infoText2.setVisibility(View.GONE);
                } else {
                    infoText2.setText(text);
                    infoText2.setVisibility(View.VISIBLE);
                }
            } else {
                infoText2.setVisibility(View.GONE);
            }
        } else {
            String line;
            line = PortoTextFormatter.formatReceipt(item);
            infoText.setText(line);
            infoText2.setVisibility(View.GONE);
        }

        // 1. Porto Code
        TextView tv = (TextView) findViewById(R.id.receipt_tv_portocode);
        tv.setText(item.code);

        // 2. Serial no
        tv = (TextView) findViewById(R.id.receipt_tv_serial);
        // The receipt_order_id_format string receives the item id as its only argument.
        tv.setText(String.format(r.getString(R.string.receipt_order_id_format), item.id));

        // 3. Price Mobile Porto / donation
        tv = (TextView) findViewById(R.id.receipt_tv_price_porto);
        // Will always show the total price. No donation is available
        // for a specific product and thus no extra row is needed.
        Logger.debug("MPORTO.RECEIPTACTIVITY", "no donation product. Showing total price.");
        String formattedPrice = PortoTextFormatter.formatPrice(item.price);
        tv.setText(String.format(r.getString(R.string.receipt_price_porto_format), formattedPrice));
        tv.setVisibility(View.VISIBLE);

        // 4. Buy date
        String salesDate = PortoTextFormatter.formatDateTime(item.salesDate);
        tv = (TextView) findViewById(R.id.receipt_tv_buydate);
        tv.setText(String.format(r.getString(R.string.receipt_buydate_format), salesDate));

        // 5. Expire date
        String formattedDate = PortoTextFormatter.formatDate(item.expireDate);
        tv = (TextView) findViewById(R.id.receipt_tv_expiredate);
        tv.setText(String.format(r.getString(R.string.receipt_expiredate_format), formattedDate));

        // 6. code image
        ImageView iv = (ImageView) findViewById(R.id.receipt_iv_code);
        // Area 1 picks the code_danmark image; every other area, including unknown values, gets
        // code_land.
        if (item.geoArea == 1) {
            iv.setImageResource(R.drawable.code_danmark);
        } else {
            iv.setImageResource(R.drawable.code_land);
        }

        // Update bottom bar
        if (launchMode == 2) {
            // Mode 2 highlights tab 10 and mode 1 tab 20; any other mode leaves selectedTab as it
            // was before.
            selectedTab = 10;
        }

        if (launchMode == 1) {
            selectedTab = 20;
        }

        updateBottomBar();
    }

    @Override
    public void clickedHistory(View v) {
        Logger.debug("MPORTO.RECEIPTACTIVITY", "History clicked");

        // In mode 1 history navigates through the base class; in any other mode the caller gets
        // result 444 and decides.
        if (launchMode == 1) {
            super.clickedHistory(v);
        } else {
            finishWithResult(444);
        }

    }

    @Override
    public void clickedMobilePorto(View v) {

        // Mirrors clickedHistory with the modes swapped: mode 2 finishes with 222, and all other
        // modes navigate through the base class.
        if (launchMode == 2) {
            finishWithResult(222);
        } else {
            super.clickedMobilePorto(v);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always ends with result 333, whatever the launch mode.
        finishWithResult(333);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A loading layout fills the window until showReceipt replaces it, and it stays up if the
        // activity finishes for a missing id.
        setContentView(R.layout.loading);

        if (savedInstanceState != null) {
            Logger.debug("MPORTO.RECEIPTACTIVITY", "restoring saved instance state");
            // Restoring from saved state rather than the intent keeps a recreated receipt on the
            // same order and mode.
            orderId = savedInstanceState.getLong("orderid");
            launchMode = savedInstanceState.getInt("launchmode");
        } else {
            Logger.debug("MPORTO.RECEIPTACTIVITY", "starting from intent");
            // Get order id
            Intent i = getIntent();
            orderId = i.getLongExtra("orderid", 0);
            launchMode = i.getIntExtra("launchmode", 1);
        }

        if (orderId == 0) {
            // Hmm. no order id. Just close.
            finish();
        } else {
            showReceipt();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug("MPORTO.RECEIPTACTIVITY", "onSaveInstanceState");
        outState.putLong("orderid", orderId);
        outState.putInt("launchmode", launchMode);
        super.onSaveInstanceState(outState);
    }

}
