package dk.melvivan.android.mobilporto;

import android.annotation.SuppressLint;

import dk.melvivan.android.mobilporto.data.AppPreferences;
import dk.melvivan.android.mobilporto.data.Catalog;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Product;
import dk.melvivan.android.mobilporto.data.Receipt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds the catalog items, texts and server message loaded from a Catalog, the fetched config and
 * app version, plus the load timestamps used for freshness checks. Only the receipt and payment
 * request accessors are synchronized.
 */
public class AppSession {

	private List<Product> items = null;
	private HashMap<String, String> texts = null;
	private String messageHeading = null;
	private String messageBody = null;
	private long lastUpdateMillis = 0;
	private long lastConfigMillis = 0;
	public dk.melvivan.android.mobilporto.config.AppConfig config = null;
	public AppPreferences appVersion = null;
	private Date quickActivationDate = null;
	private final String activateKey = "APP_ACTIVATE_QUICK";


    public synchronized void setReceipt(final Receipt receipt) {
		this.receipt = receipt;
	}

    public synchronized void setPaymentRequest(final PaymentRequest paymentRequest) {
		this.paymentRequest = paymentRequest;
	}


    private Receipt receipt = null;
    private PaymentRequest paymentRequest = null;

    public synchronized Receipt getReceipt() {
		return receipt;
	}
    public synchronized PaymentRequest getPaymentRequest() {
		return paymentRequest;
	}

    public AppSession() {
    }

    // ----------------------------------------------------------------------------------------------------------- SYNC

    public void setCatalog(Catalog catalog) {
    	// Items
    	List<Product> newList = new ArrayList<Product>();
        List<Product> products = catalog.getProducts();
        // The products are copied into a new list, and items is replaced in one assignment. A null
        // product list throws before any field changes.
        for(Product p : products) {
        	newList.add(p);
        }
        this.items = newList;
        // Texts
        this.texts = catalog.getTexts();
        // server message
        this.messageHeading = catalog.getMessageHeading();
        this.messageBody = catalog.getMessageBody();
        // texts must be non-null here. When the key is missing, the previous quickActivationDate
        // is kept, not cleared.
        if (texts.containsKey(activateKey))
        	this.quickActivationDate = parseDate(texts.get(activateKey));
        // Only setCatalog sets lastUpdateMillis, and the cache checks and isSameDay measure from
        // it.
        this.lastUpdateMillis = System.currentTimeMillis();
    }

    public void setConfig(dk.melvivan.android.mobilporto.config.AppConfig config) {
    	this.config = config;
        // Only setConfig sets lastConfigMillis, and hasFreshConfig measures from it.
        this.lastConfigMillis = System.currentTimeMillis();
    }


    // ------------------------------------------------------------------------------------------------------- PROPERTIES
    public boolean isRestarting(){
		return false;
    }
    
    
    public Product findItem(long id) {
    	if (items != null)
    		for(Product item : items)
    			if (item.id == id)
    				return item;
    	return null;
    }

    public String getText(String key) {
    	return texts == null ? null : texts.get(key);
    }

    @SuppressLint("SimpleDateFormat")
	public Date parseDate(String s) {
    	// Parsed in GMT. SimpleDateFormat is lenient by default, so out-of-range fields roll over
    	// instead of failing.
    	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    	
        // An unparsable string gives null, which isQuickVariant treats as never activated.
        try {
			return sdf.parse(s);
		} catch (ParseException e) {
		}
        return null;
    }
    public List<Product> getItems() {
    	return items;
    }

	public HashMap<String, String> getTexts() {
		return texts;
	}
	public String getMessageHeading() {
		return messageHeading;
	}
	public String getMessageBody() {
		return messageBody;
	}
	
	/**
	 * The quick variant applies once the APP_ACTIVATE_QUICK date has passed. Without that date it
	 * never applies.
	 */
	public boolean isQuickVariant() {
		if (quickActivationDate == null)
			return false;
		
		return quickActivationDate.before(new Date());
	}

	/**
	 * Has the item cache been updated today, within its validity period?
	 */
	public boolean hasFreshProducts() {
		// Check for actuality up-date
		return items != null && isSameDay() && 
				System.currentTimeMillis() - lastUpdateMillis <= AppConfig.codeValiditySeconds * 1000;
	}

	/**
	 * Has the cache been updated on this day, within the maximum cache age?
	 */

	public boolean hasCachedProducts() {
		// Check for actuality up-date
		return isSameDay() && 
				System.currentTimeMillis() - lastUpdateMillis <= AppConfig.cacheMaxAgeSeconds * 1000;
	}

	/**
	 * Was the config fetched within the default timeout?
	 */
	public boolean hasFreshConfig() {
		// Check for actuality up-date
		return System.currentTimeMillis() - lastConfigMillis <= AppConfig.defaultTimeoutSeconds * 1000;
	}

	/**
	 * Uses the default time zone. While lastUpdateMillis is still 0, its day lies in 1970, so this
	 * returns false until setCatalog runs.
	 */
	private boolean isSameDay() {
		Calendar now = Calendar.getInstance();
		
		Calendar updateDay = Calendar.getInstance();
		updateDay.setTimeInMillis(lastUpdateMillis);
		
		return now.get(Calendar.YEAR) == updateDay.get(Calendar.YEAR)
			&& now.get(Calendar.DAY_OF_YEAR) == updateDay.get(Calendar.DAY_OF_YEAR);
	}
}
