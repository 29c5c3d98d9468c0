package dk.melvivan.network;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.common.util.log.Logger;
import dk.net.web.client.http.HttpClient;
import dk.net.web.client.http.HttpResponse;
import dk.melvivan.android.mobilporto.AppConfig;
import dk.melvivan.android.mobilporto.data.AppPreferences;
import dk.melvivan.android.mobilporto.data.Catalog;
import dk.melvivan.android.mobilporto.data.Notice;
import dk.melvivan.android.mobilporto.data.Product;
import dk.melvivan.android.mobilporto.data.Purchase;
import dk.melvivan.android.mobilporto.data.Receipt;

/**
 *
 * Wrapper for the RPC service.
 *
 *
 */
public class RpcClient {

	/**
	 * Set by the most recent constructor call. getInstance returns null until an RpcClient has
	 * been created, and each later construction replaces it.
	 */
	private static RpcClient instance = null;
	/**
	 * RpcParser has no fields, so one parser is shared by every instance.
	 */
	private static RpcParser parser = new RpcParser();

	private Context context = null;
	private HttpClient httpClient = null;

	/**
	 * This class controls the Low Level http client. Call HttpSettings instance
	 * methods to change various settings such as timeout
	 * 
	 */
	public class HttpSettings {
		public void setConnectTimeout(int timeout) {
			httpClient.setConnectTimeout(timeout);
		}

		public void setReadTimeout(int timeout) {
			httpClient.setReadTimeout(timeout);
		}
	}

	/**
	 * Changes the connect and read timeouts of the single HttpClient owned by this RpcClient.
	 */
	public HttpSettings httpSettings = new HttpSettings();

	public RpcClient(Context context) {
		this.context = context;

		// Every request made through this client shares this HttpClient and its headers. The
		// Accept header asks for JSON, which parseResponse requires.
		this.httpClient = new HttpClient(context, "utf-8");
		this.httpClient.setHeader("Accept", "application/json");

		instance = this;
	}

	public static RpcClient getInstance() {
		return instance;

	}

	/**
	 * 
	 * Parses and validates the HTTPResponse
	 * 
	 * @param response
	 */
	private JSONObject parseResponse(HttpResponse response) throws RpcException {
		JSONObject obj = null;

		// The do/while(false) body runs exactly once. Every failure leaves by throwing, so the
		// checks run in this order: network, HTTP status, JSON presence, "d" node, ErrorCode.
		do {
			if (response.noNetwork) {
				throw new RpcException(RpcResponseCode.NO_NETWORK,
						NO_NETWORK_MSG);
			}
			if (response.isError()) {
				throw new RpcException(RpcResponseCode.HTTP_ERROR,
						HTTP_ERROR_MSG);
			}
			if (!response.hasJson()) {
				throw new RpcException(RpcResponseCode.NO_JSON, NO_JSON_MSG);
			}

			// The service wraps each payload in a "d" object. Callers receive that inner object,
			// not the whole response.
			obj = response.json.optJSONObject("d");
			if (obj == null) {
				throw new RpcException(RpcResponseCode.NO_JSON, "No d node found in json");
			}

			// optString returns "" when ErrorCode is absent, so a missing code counts as success.
			// UNABLE_TO_SEND_MAIL is not treated as a failure; parseOrderStatus reads the same
			// code and sets mailNotSent = true.
			String errorCode = obj.optString("ErrorCode");
			if ((!TextUtils.isEmpty(errorCode))
					&& (!errorCode.equals("UNABLE_TO_SEND_MAIL"))) {
				String errorDescription = obj.optString("ErrorDescription");
				// Service errors become MP_ERROR with the service's code kept as the tag. The text
				// falls back to ERROR_DESCRIPTION_MSG when ErrorDescription is empty or missing.
				throw new RpcException(
						errorCode,
						!TextUtils.isEmpty(errorDescription) ? errorDescription
								: ERROR_DESCRIPTION_MSG);
			}

		} while (false);

		return obj;
	}

	/**
	 * Fields common to every call: version, platform and, only when withPassword is true, the
	 * service token. Returns null if building the JSON fails.
	 */
	private JSONObject buildRequest(boolean withPassword) {
		JSONObject postData = new JSONObject();
		try {
			postData.put("versionId", AppConfig.versionNumber);
			postData.put("platform", "Android");
			if (withPassword) {
				postData.put("token", AppConfig.getServicePassword());
			}

		} catch (JSONException e) {
			postData = null;
		}
		return postData;
	}

	/**
	 * CreateOrder
	 * 
	 * @param email
	 * @param productId
	 * @param amount
	 * @param priority
	 * @throws RpcException
	 */
	public Receipt createOrder(String email, long productId, int amount,
			int priority) throws RpcException {

		// set up the url
		String url = AppConfig.getServiceUrl() + "/CreateOrder";
		JSONObject postData = buildRequest(true);
		String aPriority;
		// Only 2000 maps to priority "A". Every other value, including 0 or a negative number, is
		// sent as "B".
		if (priority == 2000) {
			aPriority = "A";
		} else {
			aPriority = "B";
		}
		try {
			postData.put("email", email);
			postData.put("channel", "APP");
			postData.put("productId", productId);
			postData.put("amount", amount);
			postData.put("priority", aPriority);
		} catch (JSONException e) {
			throw (new RpcException(RpcResponseCode.JSON_GENERATION_ERROR,
					JSON_GENERATION_ERROR_MSG));
		}

		// Network and HTTP failures come back as flags on the response; parseResponse converts
		// them into RpcException.
		HttpResponse response = httpClient.post(url, postData);
		JSONObject json = parseResponse(response);

		Receipt order = null;
		try {
			order = parser.parseOrder(json);
		} catch (JSONException e) {
			Logger.error(TAG, JSON_PARSING_ERROR_MSG, e);
			throw (new RpcException(RpcResponseCode.PARSING_ERROR,
					PARSING_ERROR_MSG));
		}

		return order;
	}

	/**
	 * Capture
	 * 
	 * this method is the public interface of the Capture RPC-Call 
	 * 
	 * @param orderId
	 * @param email
	 * @param sendReceipt
	 * @param transactionId
	 * @param mobilePaySignature
	 * @throws RpcException
	 */
	public Purchase capture(long orderId, String email, boolean sendReceipt,
			String transactionId, String mobilePaySignature) throws RpcException {

		// set up the url
		String url = AppConfig.getServiceUrl() + "/Capture";
		JSONObject postData = buildRequest(true);

		try {
			postData.put("orderId", orderId);
            postData.put("email", email);
            postData.put("sendReceipt", sendReceipt);
            // Null and empty both become "", so the key is always present in the request.
            postData.put("transactionId", TextUtils.isEmpty(transactionId) ? ""
                    : transactionId);
            postData.put("mobilePaySignature",
                    TextUtils.isEmpty(mobilePaySignature) ? ""
                            : mobilePaySignature);

		} catch (JSONException e) {
			throw (new RpcException(RpcResponseCode.JSON_GENERATION_ERROR,
					JSON_GENERATION_ERROR_MSG));
		}

		// grabbed response and parse json to entity
		HttpResponse response = httpClient.post(url, postData);
		JSONObject json = parseResponse(response);

		// parse json to order
		Purchase order = null;
		try {
			order = parser.parseOrderStatus(json);
		} catch (JSONException e) {
			Logger.error(TAG, JSON_PARSING_ERROR_MSG, e);
			throw (new RpcException(RpcResponseCode.PARSING_ERROR,
					PARSING_ERROR_MSG));
		}

		return order;
	}
	
	/**
	 * Unlike the other calls, there is no parse-failure branch here. parsePlaceOrder uses
	 * optString, so missing fields come back as "" instead of throwing.
	 */
	public Notice placeOrder(final long orderId,
			final String email, final String paymentMethod, final String cardHash) throws RpcException {

		// set up the url
		final String url = AppConfig.getServiceUrl() + "/PlaceOrder";
		JSONObject postData = buildRequest(true);

		try {
			postData.put("orderId", orderId);
			postData.put("email", email);
			postData.put("paymentMethod", paymentMethod);
			postData.put("cardHash", cardHash);
		} catch (JSONException e) {
			throw (new RpcException(RpcResponseCode.JSON_GENERATION_ERROR,
					JSON_GENERATION_ERROR_MSG));
		}

		final HttpResponse response = httpClient.post(url, postData);
		final JSONObject json = parseResponse(response);

		// parse json to notice
		Notice notice = parser.parsePlaceOrder(json);
		return notice;

	}

	/**
	 * GetAppVersion
	 * 
	 * @throws RpcException
	 */
	public AppPreferences getAppVersion() throws RpcException {
		// Sends only the platform, without the versionId or service token that buildRequest would
		// add.
		String url = AppConfig.getServiceUrl() + "/GetAppVersion";
		JSONObject postData = new JSONObject();
		try {
			postData.put("platform", "Android");
		} catch (JSONException e) {
		}

		// grabbed response and parse json to entity
		HttpResponse response = httpClient.post(url, postData);
		JSONObject json = parseResponse(response);

		// parse json to maxVersion
		AppPreferences appVersion = null;
		try {
			appVersion = parser.parseAppVersion(json);
		} catch (JSONException e) {
			Logger.error(TAG, JSON_PARSING_ERROR_MSG, e);
			throw (new RpcException(RpcResponseCode.PARSING_ERROR,
					PARSING_ERROR_MSG));
		}

		return appVersion;
	}

	/**
	 * GetOrderStatus
	 * 
	 * this method is the public interface of the GetOrderStatus RPC-Call 
	 * 
	 * @param orderId
	 * @param email
	 * @param transactionId
	 * @param mobilePaySignature
	 * @throws RpcException
	 */
	public Purchase getOrderStatus(long orderId, String email, String transactionId, String mobilePaySignature) throws RpcException {
		// set up the url
		String url = AppConfig.getServiceUrl() + "/GetOrderStatus";
		JSONObject postData = buildRequest(true);

		try {
			postData.put("orderId", orderId);
			postData.put("email", email);
			postData.put("transactionId", TextUtils.isEmpty(transactionId) ? ""
					: transactionId);
			postData.put("mobilePaySignature",
					TextUtils.isEmpty(mobilePaySignature) ? ""
							: mobilePaySignature);
		} catch (JSONException e) {
			throw (new RpcException(RpcResponseCode.JSON_GENERATION_ERROR,
					JSON_GENERATION_ERROR_MSG));
		}

		// grabbed response and parse json to entity
		HttpResponse response = httpClient.post(url, postData);
		JSONObject json = parseResponse(response);

		// parse json to order
		Purchase order = null;
		try {
			order = parser.parseOrderStatus(json);
		} catch (JSONException e) {
			Logger.error(TAG, JSON_PARSING_ERROR_MSG, e);
			throw (new RpcException(RpcResponseCode.PARSING_ERROR,
					PARSING_ERROR_MSG));
		}

		return order;

	}

	/**
	 * GetProducts
	 * 
	 * @throws RpcException
	 */
	public Catalog getProducts() throws RpcException {
		String url = AppConfig.getServiceUrl() + "/GetProducts";
		// The product list is requested with version and platform but without the service token.
		JSONObject postData = buildRequest(false);

		// grabbed response and parse json to entity
		HttpResponse response = httpClient.post(url, postData);
		JSONObject json = parseResponse(response);

		// parse json to products
		Catalog products;

		try {
			products = parser.parseProducts(json);
		} catch (JSONException e) {
			Logger.error(TAG, JSON_PARSING_ERROR_MSG, e);
			throw (new RpcException(RpcResponseCode.PARSING_ERROR,
					PARSING_ERROR_MSG));
		}

		return products;

	}

	// Exception / error handling
	// RPC error codes.
	public static class RpcResponseCode {
		public static final int NO_NETWORK = 10010;
		public static final int HTTP_ERROR = 10000;
		public static final int NO_JSON = 10020;
		/**
		 * MP_ERROR marks errors reported by the service itself; the service's own code is then
		 * available from RpcException.getTag().
		 */
		public static final int MP_ERROR = 10030;
		public static final int JSON_GENERATION_ERROR = 10040;
		public static final int PARSING_ERROR = 10020;

	};

	// Error Messages
	public static final String NO_NETWORK_MSG = "No network error";
	public static final String HTTP_ERROR_MSG = "Error in http layer";
	public static final String NO_JSON_MSG = "No json found";
	public static final String ERROR_DESCRIPTION_MSG = "RPC returned error";
	public static final String JSON_GENERATION_ERROR_MSG = "JSON generation failed";
	public static final String JSON_PARSING_ERROR_MSG = "JSON Parse error";
	public static final String PARSING_ERROR_MSG = "Error parsing JSON. JSONException";

	public static final String TAG = "MPORTO.RPC";

	/**
	 * Local failures are told apart by getCode. Service failures all share MP_ERROR and are told
	 * apart by getTag.
	 */
	public class RpcException extends Exception {

		private int code = 0;
		private CharSequence message = null;
		private String tag = null;

		/**
		 * Used for failures detected locally; the tag stays null.
		 */
		public RpcException(int code, CharSequence message) {
			this.code = code;
			this.message = message;
		}

		/**
		 * Used for error codes returned by the service; the service's code is
		 * kept as the tag.
		 * 
		 * @param code
		 * @param message
		 */
		public RpcException(String code, CharSequence message) {
			this.code = RpcResponseCode.MP_ERROR;
			this.tag = code;
			this.message = message;
		}

		public String getTag() {
			return this.tag;
		}

		public int getCode() {
			return this.code;
		}

		public String getErrorText() {
			return message.toString();
		}

		public String toString() {
			return "RPC Exception code:" + this.code + ", msg:" + this.message;
		}
	}

	/**
	 * RpcParser
	 * 
	 * a private class that handles the parsing the RPC returned data.
	 */
	private static class RpcParser {
		/**
		 * Every key is required. getString, getLong and getBoolean throw JSONException on a
		 * missing or mistyped key, and the caller turns that into PARSING_ERROR.
		 */
		AppPreferences parseAppVersion(JSONObject json) throws JSONException {
			AppPreferences version = new AppPreferences();

			version.name = json.getString("Name");
			version.minVersion = json.getLong("MinVersion");
			version.maxVersion = json.getLong("MaxVersion");
			version.disabled = json.getBoolean("Disable");
			version.mobilePayDisabled = json.getBoolean("DisableMobilePay");
			version.creditCardDisabled = json.getBoolean("DisableNets");
			version.message = json.getString("Message");

			return version;
		}

		/**
		 * Flattens all categories into one list, and each product keeps its category id in
		 * geoArea. Categories and Products must be present; Texts and Message are optional.
		 */
		Catalog parseProducts(JSONObject json) throws JSONException {
			Catalog products = new Catalog();

            // let's save the products into a temporary list. This will
			// aggregate products from all groups (=categories)
			ArrayList<Product> productAppList = new ArrayList<Product>();

			// load the categories
			JSONArray categoryArr = json.getJSONArray("Categories");
			for (int i = 0; i < categoryArr.length(); i++) {
				JSONObject category = categoryArr.getJSONObject(i);

				int categoryId = category.getInt("Id");

				JSONArray productArr = category.getJSONArray("Products");
				for (int j = 0; j < productArr.length(); j++) {
					// reference current product entry
					JSONObject productObj = productArr.getJSONObject(j);

					// create product entity and fill with data
					Product product = new Product();

                    // store the category of the product
					product.geoArea = categoryId;

					product.id = productObj.getLong("Id");
					product.title = productObj.getString("Title");
					product.weight = productObj.getInt("Weight");
					product.priceA = productObj.getInt("APrice");
					product.priceB = productObj.getInt("BPrice");
					product.salesDate = productObj.getLong("FromDate");
					product.expireDate = productObj.getLong("ToDate");

					// save product in list
					productAppList.add(product);
					Logger.debug(TAG, "Added product " + product.toString());
				}
			}
			// After the for loop we have all products saved in the array.
			products.setProducts(productAppList);
			
			// isNull is true both for a missing key and for a JSON null, so absent Texts leaves
			// the texts unset.
			if ( !json.isNull("Texts") )
			{
				// bind texts to map in products
				JSONArray jsonArray = json.getJSONArray("Texts");
				HashMap<String, String> textMap = new HashMap<String, String>(jsonArray.length());
	
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					String key = obj.getString("Name");
					String value = obj.getString("Value");
					// If the same Name appears twice, the later Value replaces the earlier one.
					textMap.put(key, value);
				}
	
				products.setTexts(textMap);
			}
			
			// The message heading and body are set only when both Headline and Text are present;
			// otherwise neither is set.
			if ( !json.isNull("Message") ) {
				JSONObject message = json.getJSONObject("Message");
				if (message != null) {
					if ( !message.isNull("Headline") &&!message.isNull("Text") ) {
						products.setMessageHeading(message.getString("Headline"));
						products.setMessageBody(message.getString("Text"));
					}
				}
			}

			return products;
		}

		/**
		 * Reads the CreateOrder result. Every key is required, so a single missing field fails the
		 * whole order with JSONException.
		 */
		Receipt parseOrder(JSONObject json) throws JSONException {
			Receipt order = new Receipt();

			order.id = json.getLong("Id");
			order.salesDate = json.getLong("SalesDate");
			order.expireDate = json.getLong("ExpireDate");
			order.email = json.getString("Email");
			order.status = json.getString("Status");
			order.total = json.getInt("Saldo");

			JSONArray productArr = json.getJSONArray("Products");
			List<Receipt.ReceiptLine> lines = new ArrayList<Receipt.ReceiptLine>(
					productArr.length());

			// Lines keep the order of the Products array.
			for (int i = 0; i < productArr.length(); i++) {
				Receipt.ReceiptLine line = order.new ReceiptLine();

				JSONObject productObj = productArr.getJSONObject(i);

				line.id = productObj.getLong("Id");
				line.title = productObj.getString("Title");
				line.weight = productObj.getInt("Weight");
				line.amount = productObj.getInt("Amount");
				line.priority = productObj.getString("Priority");
				line.price = productObj.getInt("Price");
				line.productSum = productObj.getInt("ProductSum");

				lines.add(line);
			}

			order.lines = lines;

			return order;
		}

		/**
		 * Both fields default to "" when missing, so a response without TransactionId still yields
		 * a Notice.
		 */
		Notice parsePlaceOrder(JSONObject json) {
			Notice notice = new Notice();

			notice.transactionId = json.optString("TransactionId");
			notice.terminalUrl = json.optString("TerminalUrl");

			return notice;
		}
		
		/**
		 * Shared by capture and getOrderStatus, so any change here affects both calls.
		 */
		Purchase parseOrderStatus(JSONObject json) throws JSONException {
			Purchase order = new Purchase();

			// parseResponse throws on any other non-empty ErrorCode, so only UNABLE_TO_SEND_MAIL
			// can arrive here; it marks that the receipt mail was not sent.
			String errorCode = json.optString("ErrorCode");
			if ((!TextUtils.isEmpty(errorCode))
					&& (errorCode.equals("UNABLE_TO_SEND_MAIL"))) {
				order.mailNotSent = true;
			}

			// load data
			order.id = json.getLong("Id");
			order.salesDate = json.getLong("SalesDate");
			order.expireDate = json.getLong("ExpireDate");
			order.status = json.getString("Status");

			// extract data
			JSONArray groupArr = json.getJSONArray("SubOrders");
			List<Purchase.PurchaseGroup> groups = new ArrayList<Purchase.PurchaseGroup>(
					groupArr.length());

			// Each SubOrders entry becomes a group with its own list of codes, both kept in array
			// order.
			for (int i = 0; i < groupArr.length(); i++) {
				// create product entity and fill with data
				JSONObject groupObj = groupArr.getJSONObject(i);
				Purchase.PurchaseGroup group = order.new PurchaseGroup();

				group.weight = groupObj.getInt("Weight");
				group.price = groupObj.getInt("Price");
				group.priority = groupObj.getString("Priority");
				group.category = groupObj.getString("Category");
				group.destination = groupObj.getString("Destination");

				// store credit codes
				JSONArray codeArr = groupObj.getJSONArray("Codes");
				List<Purchase.ItemCode> codes = new ArrayList<Purchase.ItemCode>(
						codeArr.length());

				// append all the codes for later
				for (int j = 0; j < codeArr.length(); j++) {
					JSONObject codeObj = codeArr.getJSONObject(j);
					Purchase.ItemCode code = order.new ItemCode();

					code.code = codeObj.getString("Text");

					codes.add(code);
				}

				// store the array with purchased codes
				group.codes = codes;

				// record the group in the list of groups
				groups.add(group);
			}

			// store the array with groups
			order.groups = groups;

			// the card details, stored when the card is saved
			order.cardExpiryDate = json.getString("CreditCardExpiryDate");
			order.cardIssuer = json.getString("CreditCardIssuer");
			order.cardScrambledData = json.getString("CreditCardScrambledData");
			order.cardHash = json.getString("CreditCardHash");

			return order;
		}

	}
}
