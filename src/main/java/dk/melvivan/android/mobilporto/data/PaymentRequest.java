/*
 * Carries one order's product, price, payment method and retry flag, and converts it to and from a
 * JSONObject. Both directions use the same key names, including "transcationId" for the
 * transaction id.
 */
package dk.melvivan.android.mobilporto.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest {
	public long productId = -1;
	public int productPriority = -1;
	public int amount = 1;
	public int paymentMethod = 0;
	public int price = -1;
	public int weight = 0;
	public int geoArea = 0;
	public String email;
	public long savedCreditCardId = 0;
	public String netsUrl = null;
	public String transactionId = null;
	public String mobilePaySignature = null;
	public long orderId = 0;
	public boolean retry = false;
	
	/**
	 * productId and productPriority are required: getLong and getInt throw JSONException when they
	 * are missing. Every other key goes through opt* calls, so an absent key gives 0, "" or false.
	 * That replaces the field defaults, e.g. an absent amount becomes 0, not 1.
	 */
	public static PaymentRequest fromJson(JSONObject obj) throws JSONException {
		PaymentRequest p = new PaymentRequest();
		p.email = obj.optString("email");
		p.productId = obj.getLong("productId");
		p.productPriority = obj.getInt("productPriority");	
		p.amount = obj.optInt("amount");
		p.paymentMethod = obj.optInt("paymentMethod");
		p.price = obj.optInt("price");
		p.weight = obj.optInt("weight");
		p.geoArea = obj.optInt("geoArea");
		p.savedCreditCardId = obj.optLong("savedCreditCardId");
		p.netsUrl = obj.optString("netsUrl");
		p.transactionId = obj.optString("transcationId");
		p.mobilePaySignature = obj.optString("mobilePaySignature");
		p.orderId = obj.optLong("orderId");
		p.retry = obj.optBoolean("thisIsARetry", false);
		return p;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("email", email);
		o.put("productId", productId);
		o.put("productPriority", productPriority);
		o.put("amount", amount);			
		o.put("paymentMethod", paymentMethod);
		o.put("price", price);
		o.put("weight", weight);
		o.put("geoArea", geoArea);
		o.put("savedCreditCardId", savedCreditCardId);		
		o.put("netsUrl", netsUrl);
		o.put("transcationId", transactionId);
		o.put("mobilePaySignature", mobilePaySignature);
		o.put("orderId", orderId);
		o.put("thisIsARetry", retry);
		return o;
	}
	
	/**
	 * If toJson throws, a fixed marker object string is returned so logging never fails.
	 */
	@Override
	public String toString() {
		String json = "{\"json_exception\": true}";
		try {
			json = toJson().toString();
		} catch (JSONException e) {
		}
		return json;
	}
	
}
