/*
 * Keeps history items and saved card records in a local SQLite database and maps rows back to
 * HistoryItem and CreditCard objects. The inner DatabaseHelper creates the history_items and
 * ccards tables and handles version changes; the outer methods open the database through it on
 * each call. Reads map columns by position, so the column arrays and the read methods must stay in
 * step. Inserts act as replace: a row with the same id is deleted first.
 */
package dk.melvivan.android.mobilporto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.MobilPortoApp;

import java.util.ArrayList;
import java.util.List;

public class StorageDao {
	private static StorageDao instance = null;	
	/**
	 * The order must match the indexes in readHistoryItem, from 0 = his_id to 14 = his_mode.
	 */
	private static String[] historyColumns = new String[] { "his_id", "his_salesdate", "his_expiredate", "his_priority", "his_price", "his_weight", "his_geoarea", "his_code", "his_status", "his_paymenttype", "his_transid", "his_mpsig", "his_email", "his_retries", "his_mode" };
	/**
	 * The order must match the indexes in readCard, from 0 = cc_id to 5 = cc_last_use_timestamp.
	 */
	private static String[] cardColumns = new String[] { "cc_id", "cc_exp_date", "cc_issuer", "cc_scr_data", "cc_scr_hash", "cc_last_use_timestamp" };
	private DatabaseHelper helper = null;		
	
	/**
	 * Needs MobilPortoApp.getInstance() to be set already, because the helper takes the
	 * application context.
	 */
	public StorageDao() {
		instance = this;
		helper = new DatabaseHelper(MobilPortoApp.getInstance().getApplicationContext());
	}

	private HistoryItem readHistoryItem(Cursor c) {
		HistoryItem o = new HistoryItem();
		o.id = c.getLong(0);
		o.salesDate = c.getLong(1);
		o.expireDate = c.getLong(2);		
		o.priority  = c.getInt(3);
		o.price = c.getInt(4);
		o.weight = c.getInt(5);
		o.geoArea = c.getInt(6);
		o.code = c.getString(7);
		o.status = c.getString(8);
		o.paymentType = c.getInt(9);
		o.transactionId = c.getString(10);
		o.mpsig = c.getString(11);
		o.email = c.getString(12);
		o.retries = c.getInt(13);
		o.mode = c.getInt(14);
		return o;
	}

	public int deleteHistoryItemById(long id) {
		SQLiteDatabase dbw = helper.getWritableDatabase();
		return dbw.delete("history_items", "his_id=?", new String[] { Long.toString(id) });
	}

	/**
	 * Deletes any row with the same id, then inserts, so calling it twice leaves one row. It
	 * returns 0 whatever the insert did.
	 */
	public int insertHistoryItem(HistoryItem o) {
		deleteHistoryItemById(o.id);
		SQLiteDatabase dbw = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("his_id", o.id);
		values.put("his_salesdate", o.salesDate);
		values.put("his_expiredate", o.expireDate);
		values.put("his_priority", o.priority);
		values.put("his_price", o.price);
		values.put("his_weight", o.weight);
		values.put("his_geoarea", o.geoArea);
		values.put("his_code", o.code);
		values.put("his_status", o.status);		
		values.put("his_paymenttype", o.paymentType);
		values.put("his_transid", o.transactionId);
		values.put("his_mpsig", o.mpsig);
		values.put("his_paymenttype", o.paymentType);
		values.put("his_email", o.email);
		values.put("his_retries", o.retries);
		values.put("his_mode", o.mode);
		dbw.insert("history_items", null, values);
		dbw.close();
		return 0;
	}

	public CreditCard readCard(Cursor c) {
		CreditCard o = new CreditCard();
		o.id = c.getLong(0);
		o.expireDate = c.getString(1);
		o.issuer = c.getString(2);
		o.scrData = c.getString(3);
		o.scrHash = c.getString(4);
		o.lastUseTimestamp = c.getLong(5);
		return o;
	}

	/**
	 * Returns the rows newest salesdate first, at most 500. The result is an empty list when there
	 * are no rows, and null only if the query yields no cursor.
	 */
	public List<HistoryItem> listHistoryItems() {
		List<HistoryItem> list = null;		
		SQLiteDatabase dbr = helper.getReadableDatabase();
		Cursor c = dbr.query("history_items", historyColumns, null, null, null, null, "his_salesdate DESC", "500");		
		if (c != null) {
			list = new ArrayList<HistoryItem>(c.getCount());
			while (c.moveToNext()) {
				list.add(readHistoryItem(c));
			}
			c.close();
		}
		return list;        
	}

	public void updateCardLastUse(long cardId, long timestamp) {
		SQLiteDatabase dbw = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("cc_last_use_timestamp", timestamp);
		dbw.update("ccards", values, "cc_id=?", new String[] { Long.toString(cardId) });
		dbw.close();
	}		

	/**
	 * With id 0 the AUTOINCREMENT key assigns a new id. With a nonzero id, the old row is removed
	 * and the card is re-inserted under the same id.
	 */
	public void insertCard(CreditCard card) {
		if (card.id != 0) {
			deleteCard(card.id);
		}
		SQLiteDatabase dbw = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		if (card.id != 0) {
			values.put("cc_id", card.id);
		}
		values.put("cc_exp_date", card.expireDate);
		values.put("cc_issuer", card.issuer);
		values.put("cc_scr_data", card.scrData);
		values.put("cc_scr_hash", card.scrHash);	
		values.put("cc_last_use_timestamp", card.lastUseTimestamp);
		dbw.insert("ccards", null, values);
		dbw.close();
	}

	public class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Database file "persistdb" at schema version 14. Raising this number makes onUpgrade
			// run on existing installs.
			super(context, "persistdb", null, 14);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE history_items (" + "his_id INTEGER PRIMARY KEY, " + "his_salesdate INTEGER, " + "his_expiredate INTEGER, " + "his_priority INTEGER, " + "his_price INTEGER, " + "his_weight INTEGER, " + "his_geoarea INTEGER, " + "his_code VARCHAR, " + "his_status VARCHAR, " + "his_paymenttype INTEGER, " + "his_transid VARCHAR, " + "his_mpsig VARCHAR, " + "his_email VARCHAR, " + "his_retries INTEGER," + "his_mode INTEGER DEFAULT 0" + ");");

			db.execSQL("CREATE TABLE ccards (" + "cc_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "cc_exp_date VARCHAR, " + "cc_issuer VARCHAR, " + "cc_scr_data VARCHAR, " + "cc_scr_hash VARCHAR," + "cc_last_use_timestamp INTEGER" + ");");

		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.log("MPORTO.DATA.STORAGE", "downgrade DB oldVersion:" + oldVersion + " newVersion:" + newVersion);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.log("MPORTO.DATA.STORAGE", "oldVersion:" + oldVersion + " newVersion:" + newVersion);
			
			// Only 13 -> 14 is migrated in place; any other change recreates both tables
			if (oldVersion == 13 && newVersion == 14) {
			    // Rows that already exist get mode 0 from the column default, so they read as
			    // non-quick items.
			    db.execSQL("ALTER TABLE history_items ADD COLUMN his_mode DEFAULT 0;");
			} else {
				// For any other version pair, dropping both tables discards every stored card and
				// history item.
				db.execSQL("DROP TABLE ccards");
				db.execSQL("CREATE TABLE ccards (" + "cc_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "cc_exp_date VARCHAR, " + "cc_issuer VARCHAR, " + "cc_scr_data VARCHAR, " + "cc_scr_hash VARCHAR," + "cc_last_use_timestamp INTEGER" + ");");
				
				db.execSQL("DROP TABLE history_items");
				db.execSQL("CREATE TABLE history_items (" + "his_id INTEGER PRIMARY KEY, " + "his_salesdate INTEGER, " + "his_expiredate INTEGER, " + "his_priority INTEGER, " + "his_price INTEGER, " + "his_weight INTEGER, " + "his_geoarea INTEGER, " + "his_code VARCHAR, " + "his_status VARCHAR, " + "his_paymenttype INTEGER, " + "his_transid VARCHAR, " + "his_mpsig VARCHAR, " + "his_email VARCHAR, " + "his_retries INTEGER," + "his_mode INTEGER DEFAULT 0" + ");");
			}
		}
	}

	public int deleteHistoryItem(HistoryItem item) {
		return deleteHistoryItemById(item.id);
	}

	/**
	 * Returns null when no row has this id.
	 */
	public HistoryItem findHistoryItem(long key) {		
		HistoryItem item = null;
		SQLiteDatabase dbr = helper.getReadableDatabase();
		Cursor c = dbr.query("history_items", historyColumns, "his_id=?", new String[] { Long.toString(key) }, null, null, null, "1");
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			item = readHistoryItem(c);
		}
		if (c != null) {
			c.close();
		}
		return item;
	}

	/**
	 * Returns the rows highest cc_id first, at most 200.
	 */
	public List<CreditCard> listCards() {
		List<CreditCard> list = null;
		SQLiteDatabase dbr = helper.getReadableDatabase();
		Cursor c = dbr.query("ccards", cardColumns, null, null, null, null, "cc_id DESC", "200");
		if (c != null) {
			list = new ArrayList<CreditCard>(c.getCount());
			while (c.moveToNext()) {
				list.add(readCard(c));
			}
			c.close();
		}
		return list;
	}

	public CreditCard findCard(long key) {
		CreditCard item = null;
		SQLiteDatabase dbr = helper.getReadableDatabase();
		Cursor c = dbr.query("ccards", cardColumns, "cc_id=?", new String[] { Long.toString(key) }, null, null, null, "1");
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			item = readCard(c);
		}
		if (c != null) {
			c.close();
		}
		return item;
	}

	public void clearCards() {
		Logger.log("MPORTO.DATA.STORAGE", "Deleting all credit cards");

		SQLiteDatabase dbw = helper.getWritableDatabase();
		dbw.delete("ccards", null, null);
		dbw.close();
	}

	public int deleteCard(long id) {
		SQLiteDatabase dbw = helper.getWritableDatabase();
		return dbw.delete("ccards", "cc_id=?", new String[] { Long.toString(id) });
	}

	public long countCards() {
		SQLiteDatabase db = helper.getReadableDatabase();
		SQLiteStatement statement = db.compileStatement("select count(*) from ccards");
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}	
	
	/**
	 * Deletes only cards whose last use is strictly earlier; timestamp must be in the same unit as
	 * the stored lastUseTimestamp.
	 */
	public int deleteCardsUsedBefore(long timestamp) {
		SQLiteDatabase dbw = helper.getWritableDatabase();
		int ret = dbw.delete("ccards", "cc_last_use_timestamp<?", new String[] { Long.toString(timestamp) });
		Logger.log("MPORTO.DATA.STORAGE", "Deleted "+ret+" creditcards, timestamp was "+timestamp);
		dbw.close();
		return ret;
	}	
}
