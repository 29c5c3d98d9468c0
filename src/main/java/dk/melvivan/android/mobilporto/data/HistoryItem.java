/*
 * One bought postage code, as stored and read back by StorageDao field by field. It can tell
 * whether the code expired more than 180 days ago and can render itself as JSON.
 */
package dk.melvivan.android.mobilporto.data;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryItem {
	public long id = 0;
	public long salesDate = 0;
	public long expireDate = 0;
	public int priority = 0;
	public int price = 0;
	public int weight = 0;
	public int geoArea = 0;
	public String code = "";
	public String status = "UNKNOWN";
	public int paymentType = 0;
	public String transactionId = null;
	public String mpsig = null;
	public String email = null;
	public int retries = 0;
	
	/**
	 * 1 marks a quick item (see isQuick); rows created before the his_mode column read as 0.
	 */
	public int mode = 0;
	
	public boolean isQuick() {
		return mode == 1;
	}
	
	/**
	 * Works in seconds. With expireDate = 1000 and now = 1000 + 15552001, the result is -1 < 0, so
	 * the item is expired; exactly 180 days after still counts as not expired.
	 */
	public boolean isExpired() {
		long now = System.currentTimeMillis() / 1000;
		// 15552000 seconds = 180 days after the expire date
		return expireDate + 15552000 - now < 0;
	}
	
	@Override
	public String toString() {
		// mpsig is not written to the JSON. If a put fails, a fixed placeholder string is returned
		// instead of partial output.
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("salesDate", salesDate);
			json.put("expireDate", expireDate);
			json.put("priority", priority);
			json.put("price", price);
			json.put("weight", weight);
			json.put("geoArea", geoArea);
			json.put("code", code);
			json.put("status", status);
			json.put("paymentType", paymentType);
			json.put("transactionId", transactionId);
			json.put("email", email);
			json.put("retries", retries);
			json.put("mode", mode);
		} catch (JSONException e) {
			return "{JSON: 'invalidado'}";
		}
		return json.toString();
	}	
}
