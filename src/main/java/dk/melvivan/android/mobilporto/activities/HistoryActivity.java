/*
 * Shows the stored purchase history as a swipeable list. onCreate puts up a loading layout, then a
 * background thread reads history items from the card store, drops expired ones, starts status
 * checks for unpaid orders and posts showHistory to the main thread. The adapter shows only PAID
 * orders with a non-empty code. Swiping a row switches it to an undo/delete state for six seconds,
 * tracked in undoOrders and pendingRemovals, and delete removes the order from the store and the
 * list. Tapping a row opens ReceiptActivity with request code 1000, and onActivityResult closes
 * this screen when the receipt returns 222.
 */
package dk.melvivan.android.mobilporto.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.PortoTextFormatter;
import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.melvivan.network.HistoryStatusTask;
import dk.melvivan.network.TaskListener;
import dk.postdanmark.android.mobilporto.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryActivity extends BaseActivity implements View.OnClickListener, TaskListener {

	/**
	 * Assigned on the loading thread in onCreate and read by showHistory only after the post to
	 * the main thread, so it is null until loading completes.
	 */
	List<HistoryItem> orders = null;
	/**
	 * Created in showHistory; the swipe callback reads it to reach the adapter.
	 */
	RecyclerView recyclerView = null;

	/**
	 * Drop the expired orders from the list, deleting them from the database,
	 * and return the rest as a new list. Returns null for a null list.
	 */
	private List<HistoryItem> filterDeleted(List<HistoryItem> orders) {
		List<HistoryItem> result = null;
		if (orders != null) {
			result = new ArrayList<HistoryItem>();
			for (HistoryItem o : orders) {
				if (o.isExpired()) {
					// Only the store is changed here; the list being iterated is never modified,
					// so the loop is not disturbed by the deletion.
					app.getCardStore().deleteHistoryItemById(o.id);
				} else {
					result.add(o);
				}
			}
		}
		return result;
	}

	/**
	 * Start a HistoryStatusTask for at most 4 orders that are not PAID and have
	 * been retried fewer than 3 times.
	 */
	private void syncPendingOrders(List<HistoryItem> orders) {
		List<HistoryItem> todo = new ArrayList<HistoryItem>();
		for (HistoryItem order : orders) {
			// No more than four checks start per call. onTaskFinished raises retries after every
			// finish, OK or not, so an order stops being picked after three finished attempts. A
			// null status counts as not paid.
			if (todo.size() < 4 && order.retries < 3 && (order.status == null || !order.status.equals("PAID"))) {
				todo.add(order);
			}
		}
		// Tasks start only after selection ends, in list order; with six unpaid orders at zero
		// retries, the first four are checked. Each task reports back through onTaskFinished,
		// since this activity is its listener.
		for (HistoryItem order : todo) {
			new HistoryStatusTask(this).execute(order);
		}
	}

	private void setupRecyclerView() {
		// The adapter builds its own filtered list from orders, so the rows are fixed at this
		// point.
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new HistoryAdapter(orders, this));
		recyclerView.setHasFixedSize(true);
		// A zero change duration makes notifyItemChanged swap a row between content and undo views
		// at once, without a cross-fade.
		recyclerView.getItemAnimator().setChangeDuration(0);
	}

	private void setupSwipeToDelete() {
		Resources resources = getResources();
		Context activity = this;
		// No drag directions (onMove also refuses moves); a row can be swiped either left or
		// right.
		ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
				ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			Drawable deleteBackground;
			boolean backgroundReady;

			@Override
			public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
					float dX, float dY, int actionState, boolean isCurrentlyActive) {
				View itemView = viewHolder.itemView;
				int position = viewHolder.getAdapterPosition();
				// A holder being removed has no adapter position (-1), so nothing is drawn for it.
				if (position == -1) {
					return;
				}

				// The drawable is created once, on the first draw, and reused for later frames.
				if (!backgroundReady) {
					initBackground();
				}

				// The colour fills the whole row and is drawn before super, so the row sliding
				// over it uncovers the colour as it moves.
				deleteBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getRight(),
						itemView.getBottom());
				deleteBackground.draw(canvas);

				super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}

			private void initBackground() {
				int swipeColor = activity.getResources().getColor(R.color.history_delete_item_bg);
				deleteBackground = new ColorDrawable(swipeColor);
				backgroundReady = true;
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				// The row is not removed on swipe: the adapter marks it for undo, and the rebind
				// from notifyItemChanged brings it back into place with undo and delete listeners
				// attached.
				int swiped = viewHolder.getAdapterPosition();
				HistoryAdapter adapter = (HistoryAdapter) recyclerView.getAdapter();
				adapter.scheduleRemoval(swiped);
				HistoryViewHolder historyHolder = (HistoryViewHolder) viewHolder;
				historyHolder.showUndo();
				adapter.notifyItemChanged(swiped);
			}

			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// Defers to the directions given in the constructor.
				return super.getSwipeDirs(recyclerView, viewHolder);
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	private void showLoadingScreen() {
		setContentView(R.layout.loading);
	}

	private void showHistory() {
		View historyView = getLayoutInflater().inflate(R.layout.history, null);
		recyclerView = (RecyclerView) historyView.findViewById(R.id.history_recycler_view);
		if (orders == null) {
			finish();
		}
		setupRecyclerView();
		setupSwipeToDelete();
		showView(historyView);

		selectedTab = 10;
		updateBottomBar();
	}

	/**
	 * Called when a HistoryStatusTask finishes: logs the result and stores the
	 * order with its retry count increased.
	 */
	@Override
	public void onTaskFinished(AsyncTask task, int result) {
		// The cast relies on HistoryStatusTask being the only task that reports to this listener.
		HistoryStatusTask statusTask = (HistoryStatusTask) task;

		if (result == 1) {
			Logger.log("MPORTO.HISTORYACTIVITY", ".-.-.- Got OK");
		} else {
			Logger.log("MPORTO.HISTORYACTIVITY", ".-.-.- Got NOT OK");
		}

		HistoryItem order = statusTask.order;
		// The count rises on every finish, whether the result is 1 or not, which is what caps the
		// checks picked in syncPendingOrders.
		order.retries += 1;
		app.getCardStore().insertHistoryItem(order);
	}

	@Override
	public void clickedHistory(View button) {
		Logger.log("MPORTO.HISTORYACTIVITY", "History clicked inside history. Do nothing");
		// do nothing, we're already here
	}

	@Override
	public void clickedMobilePorto(View button) {
		super.clickedMobilePorto(button);
		// Finishing takes history off the back stack after the parent class handles the
		// navigation.
		finish();
	}

	/**
	 * Finish when the receipt screen returns OK with result 222.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1000 matches the request code used by both row-click paths that open the receipt.
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// A missing extra yields -1, which never matches 222.
				int result = data.getIntExtra("result", -1);
				if (result == 222) {
					finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		Logger.log("MPORTO.HISTORYACTIVITY", "Caught backpress.");
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		// Expects the view to carry a Long order id as its tag, as HistoryViewHolder.bind sets on
		// each item view.
		long orderId = (Long) v.getTag();

		Intent intent = new Intent(this, ReceiptActivity.class);
		intent.putExtra("orderid", orderId);
		intent.putExtra("launchmode", 2);
		startActivityForResult(intent, 1000);
	}

	@Override
	public void onCreate(Bundle data) {
		super.onCreate(data);
		// The loading layout stays up until showHistory replaces it; if the store returns null, it
		// is never replaced.
		showLoadingScreen();

		// Created on the main thread here, so runnables posted to it run where the views may be
		// touched.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				List<HistoryItem> ordersFromDb = app.getCardStore().listHistoryItems();
				orders = filterDeleted(ordersFromDb);
				if (orders != null) {
					syncPendingOrders(orders);
					handler.post(new Runnable() {
						@Override
						public void run() {
							showHistory();
						}
					});
				}
			}
		}.start();

	}

	/**
	 * Holds the visible rows and the per-row undo state; undo and delete buttons are only wired
	 * while a row is in undoOrders.
	 */
	class HistoryAdapter extends RecyclerView.Adapter {

		Context context = null;
		private Handler handler = new Handler();
		/**
		 * Keyed by order id; holds each undo row's timeout runnable so undo or delete can cancel
		 * it.
		 */
		HashMap<Long, Runnable> pendingRemovals = new HashMap<Long, Runnable>();
		List<HistoryItem> undoOrders;
		List<HistoryItem> visibleOrders;

		public HistoryAdapter(List<HistoryItem> orders, Context context) {
			this.context = context;
			// An order that is not yet PAID stays in orders for status syncing but gets no row
			// here.
			List<HistoryItem> ordersWithoutEmptyCodes = new ArrayList<>(orders.size());
			for (HistoryItem order : orders) {
				if (!TextUtils.isEmpty(order.code) && !TextUtils.isEmpty(order.status) && order.status.equals("PAID")) {
					ordersWithoutEmptyCodes.add(order);
				}
			}
			this.visibleOrders = ordersWithoutEmptyCodes;
			this.undoOrders = new ArrayList<HistoryItem>(10);
		}

		@Override
		public int getItemCount() {
			return visibleOrders.size();
		}

		@Override
		public int getItemViewType(int position) {
			// The order's mode is the view type; HistoryViewHolder inflates the same layout for
			// every type.
			return visibleOrders.get(position).mode;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int type) {
			return new HistoryViewHolder(vg, type);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
			HistoryViewHolder holder = (HistoryViewHolder) h;
			final HistoryItem order = visibleOrders.get(i);
			holder.bind(order);
			// Holders are recycled, so listeners and visible state are set again on every bind
			// according to undoOrders.
			if (undoOrders.contains(order)) {
				holder.showUndo();
				holder.undoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Undo cancels the timeout and rebinds the row so it shows its content
						// again.
						Runnable pendingRemovalRunnable = pendingRemovals.get(order.id);
						pendingRemovals.remove(order.id);
						if (pendingRemovalRunnable != null) {
							handler.removeCallbacks(pendingRemovalRunnable);
						}
						undoOrders.remove(order);
						notifyItemChanged(visibleOrders.indexOf(order));
					}
				});
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Index looked up first; it is -1 if the order is no longer listed, in
						// which case nothing is deleted.
						int to = visibleOrders.indexOf(order);
						Runnable pendingRemovalRunnable = pendingRemovals.get(order.id);
						pendingRemovals.remove(order.id);
						if (pendingRemovalRunnable != null) {
							handler.removeCallbacks(pendingRemovalRunnable);
						}
						undoOrders.remove(order);
						if (to >= 0) {
							deleteOrder(to);
						}
					}
				});
			} else {
				holder.showContent();
				holder.setItemClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long orderId = order.id;

						Intent intent = new Intent(context, ReceiptActivity.class);
						intent.putExtra("orderid", orderId);
						intent.putExtra("launchmode", 2);
						HistoryActivity.this.startActivityForResult(intent, 1000);
					}
				});
			}
		}

		public void scheduleRemoval(int position) {
			final HistoryItem order = visibleOrders.get(position);

			// Swiping a row already in undo state changes nothing and does not restart its timer.
			if (!undoOrders.contains(order)) {
				undoOrders.add(order);
				// this will redraw row in "undo" state
				notifyItemChanged(position);
				// after 6 seconds the row leaves the "undo" state again
				Runnable pendingRemovalRunnable = new Runnable() {
					@Override
					public void run() {
						// When the timeout fires it clears its own map entry; removing its own
						// callback at this point has no effect because it is already running.
						Runnable pendingRemovalRunnable = pendingRemovals.get(order.id);
						pendingRemovals.remove(order.id);
						if (pendingRemovalRunnable != null) {
							handler.removeCallbacks(pendingRemovalRunnable);
						}
						undoOrders.remove(order);
						notifyItemChanged(visibleOrders.indexOf(order));
					}
				};
				// Posting and storing both happen on the main thread, so the runnable cannot fire
				// before its map entry exists.
				handler.postDelayed(pendingRemovalRunnable, 6000);
				pendingRemovals.put(order.id, pendingRemovalRunnable);
			}
		}

		public void deleteOrder(int index) {
			final HistoryItem order = visibleOrders.get(index);

			Thread deleteThread = new Thread() {
				@Override
				public void run() {
					app.getCardStore().deleteHistoryItem(order);
				}
			};
			deleteThread.run();

			app.getCardStore().deleteHistoryItem(order);
			if (visibleOrders.contains(order)) {
				// notifyItemRemoved shifts the following rows up by one position.
				visibleOrders.remove(index);
				notifyItemRemoved(index);
			}
		}
	}

	/**
	 * Holds a row's views; both view types use the same layout and view ids.
	 */
	static class HistoryViewHolder extends RecyclerView.ViewHolder {

		int viewType = -1;
		ViewGroup parent = null;
		TextView dateView = null;
		TextView productView = null;
		TextView codeView = null;
		View undoView;
		View contentView;
		View innerContentView;
		Button undoButton;
		Button deleteButton;

		public HistoryViewHolder(ViewGroup parent, int viewType) {
			// inflateItem is static because the view must exist before the superclass constructor
			// runs.
			super(HistoryViewHolder.inflateItem(parent, viewType));

			if (viewType == 0) {
				dateView = (TextView) this.itemView.findViewById(R.id.historyitem_new_tv_date);
				productView = (TextView) this.itemView.findViewById(R.id.historyitem_new_tv_product);
				codeView = (TextView) this.itemView.findViewById(R.id.historyitem_new_tv_portocode);
			} else {
				dateView = (TextView) this.itemView.findViewById(R.id.historyitem_new_tv_date);
				productView = (TextView) this.itemView.findViewById(R.id.historyitem_new_tv_product);
				codeView = (TextView) this.itemView.findViewById(R.id.historyitem_new_tv_portocode);
			}

			undoView = itemView.findViewById(R.id.historyitem_new_undo_view);
			contentView = itemView.findViewById(R.id.historyitem_new_item_view);
			innerContentView = itemView.findViewById(R.id.historyitem_new_item_view_inner);
			undoButton = (Button) itemView.findViewById(R.id.historyitem_new_undo_button);
			deleteButton = (Button) itemView.findViewById(R.id.historyitem_new_delete_button);

			this.viewType = viewType;
			this.parent = parent;
		}

		private static View inflateItem(ViewGroup parent, int viewType) {
			View historyItemView;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == 0) {
				historyItemView = inflater.inflate(R.layout.historyitem_new, parent, false);
			} else {
				historyItemView = inflater.inflate(R.layout.historyitem_new, parent, false);
			}
			return historyItemView;
		}

		public void setItemClickListener(View.OnClickListener listener) {
			innerContentView.setOnClickListener(listener);
		}

		public void bind(HistoryItem order) {
			// For modes other than 0 or 1 the texts are left as set by the holder's previous
			// binding; the tag is set for every mode.
			String boughtFormatter = parent.getContext().getResources().getString(R.string.history_bought_format);
			if (order.mode == 0) {
				dateView.setText(String.format(boughtFormatter, PortoTextFormatter.formatDateTime(order.salesDate)));
				productView.setText(PortoTextFormatter.formatSummary(order));
				codeView.setText(PortoTextFormatter.dashesToSpaces(order.code));
			} else if (order.mode == 1) {
				dateView.setText(String.format(boughtFormatter, PortoTextFormatter.formatDateTime(order.salesDate)));
				productView.setText(PortoTextFormatter.formatSummary(order));
				codeView.setText(PortoTextFormatter.dashesToSpaces(order.code));
			}
			itemView.setTag(Long.valueOf(order.id));
		}

		public void showContent() {
			undoView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}

		public void showUndo() {
			// The undo and content views are toggled in opposite directions so exactly one of them
			// shows.
			undoView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
	}

}
