package dk.melvivan.android.mobilporto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import dk.melvivan.android.mobilporto.AppTestBase;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.postdanmark.android.mobilporto.R;

import org.junit.Test;

/**
 * The history job: paid orders newest first, expired ones deleted, unpaid ones asked about, swipe
 * and delete, a row opening its receipt. (In this package for the adapter's swipe step.)
 */
public class HistoryActivityTest extends AppTestBase {

	private HistoryItem item(long id, String status, String code, long salesDate, long expireDate) {
		HistoryItem item = new HistoryItem();
		item.id = id;
		item.status = status;
		item.code = code;
		item.salesDate = salesDate;
		item.expireDate = expireDate;
		item.priority = 2010;
		item.geoArea = 1;
		item.weight = 100;
		item.transactionId = "unknown";
		app.getCardStore().insertHistoryItem(item);
		return item;
	}

	@Test
	public void historyListsPaidOrdersAndDeletesWhatIsExpiredOrSwipedAway() throws Exception {
		payByCard(launchWithEmail(), false);
		HistoryItem paid = app.getCardStore().listHistoryItems().get(0);
		long now = System.currentTimeMillis() / 1000;
		item(1, "PAID", "OLDA-OLDB-OLDC", now - 400 * 86400, now - 200 * 86400);
		item(2, "PAID", "AAAA-BBBB-CCCC", now - 86400, now + 86400);
		item(3, "PLACED", null, now - 3600, now + 86400);

		HistoryActivity history = start(HistoryActivity.class, null);
		waitUntil(() -> history.recyclerView != null && app.getCardStore().findHistoryItem(3).retries == 1);
		assertNull(app.getCardStore().findHistoryItem(1));
		RecyclerView list = history.recyclerView;
		waitUntil(() -> list.getChildCount() == 2);
		TextView firstCode = (TextView) list.getChildAt(0).findViewById(R.id.historyitem_new_tv_portocode);
		assertEquals(paid.code.replace('-', ' '), firstCode.getText().toString());

		list.getChildAt(0).findViewById(R.id.historyitem_new_item_view_inner).performClick();
		Intent receipt = nextStarted(history);
		assertEquals(paid.id, receipt.getLongExtra("orderid", 0));

		((HistoryActivity.HistoryAdapter) list.getAdapter()).scheduleRemoval(1);
		waitUntil(() -> list.getChildAt(1).findViewById(R.id.historyitem_new_undo_view).isShown());
		list.getChildAt(1).findViewById(R.id.historyitem_new_delete_button).performClick();
		assertNull(app.getCardStore().findHistoryItem(2));
		assertEquals(1, list.getAdapter().getItemCount());
	}
}
