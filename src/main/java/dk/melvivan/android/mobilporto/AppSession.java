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
 * Holds the catalog items, labels and URLs loaded from a Catalog, plus the load and sync
 * timestamps used for freshness checks. Only the listener accessors are synchronized.
 */
public class AppSession {

	private List<Product> items = null;
	private HashMap<String, String> settings = null;
	private String termsUrl = null;
	private String helpUrl = null;
	private long lastUpdateMillis = 0;
	private long lastSyncMillis = 0;
	public dk.melvivan.android.mobilporto.config.AppConfig paymentSession = null;
	public AppPreferences config = null;
	private Date expiryDate = null;
	private final String activateKey = "APP_ACTIVATE_QUICK";


    public synchronized void setUpdateListener(final Receipt listener) {
		updateListener = listener;
	}

    public synchronized void setErrorListener(final PaymentRequest listener) {
		this.errorListener = listener;
	}


    private Receipt updateListener = null;
    private PaymentRequest errorListener = null;

    public synchronized Receipt getUpdateListener() {
		return updateListener;
	}
    public synchronized PaymentRequest getErrorListener() {
		return errorListener;
	}

    public AppSession() {
    }

    // ----------------------------------------------------------------------------------------------------------- SYNC

    public void loadConfig(Catalog catalog) {
    	// Items
    	List<Product> newList = new ArrayList<Product>();
    	new ArrayList<Product>();
        List<Product> products = catalog.getProducts();
        // The products are copied into a new list, and items is replaced in one assignment. A null
        // product list throws before any field changes.
        for(Product p : products) {
        	newList.add(p);
        }
        this.items = newList;
        // Labels
        this.settings = catalog.getLabels();
        // urls
        this.termsUrl = catalog.getTitle();
        this.helpUrl = catalog.getSubtitle();
        // settings must be non-null here. When the key is missing, the previous expiryDate is
        // kept, not cleared.
        if (settings.containsKey(activateKey))
        	this.expiryDate = parseDate(settings.get(activateKey));
        // Only loadConfig sets lastUpdateMillis, and the cache checks and isSameDay measure from
        // it.
        this.lastUpdateMillis = System.currentTimeMillis();
    }

    public void setPaymentSession(dk.melvivan.android.mobilporto.config.AppConfig session) {
    	this.paymentSession = session;
        // Only setPaymentSession sets lastSyncMillis, and isSessionRecent measures from it.
        this.lastSyncMillis = System.currentTimeMillis();
    }


    // ------------------------------------------------------------------------------------------------------- PROPERTIES
    public boolean isSupported(){
		return false;
    }
    
    
    public Product findItem(long id) {
    	if (items != null)
    		for(Product item : items)
    			if (item.id == id)
    				return item;
    	return null;
    }

    public String getSetting(String key) {
    	return settings == null ? null : settings.get(key);
    }

    @SuppressLint("SimpleDateFormat")
	public Date parseDate(String s) {
    	// Parsed in GMT. SimpleDateFormat is lenient by default, so out-of-range fields roll over
    	// instead of failing.
    	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        sdf.format(new Date());
    	
        // An unparsable string gives null, which isExpired treats as never expired.
        try {
			return sdf.parse(s);
		} catch (ParseException e) {
		}
        return null;
    }
    public List<Product> getItems() {
    	return items;
    }

	public HashMap<String, String> getSettings() {
		return settings;
	}
	public String getTermsUrl() {
		return termsUrl;
	}
	public String getHelpUrl() {
		return helpUrl;
	}
	
	/**
	 * A null expiry means the session never expires.
	 */
	public boolean isExpired() {
		if (expiryDate == null)
			return false;
		
		return expiryDate.before(new Date());
	}

	/**
	 * Has the item cache been updated today, within its validity period?
	 */
	public boolean isCacheFresh() {
		// Check for actuality up-date
		return items != null && isSameDay() && 
				System.currentTimeMillis() - lastUpdateMillis <= AppConfig.codeValiditySeconds * 1000;
	}

	/**
	 * Has the cache been updated on this day, within the maximum cache age?
	 */

	public boolean isRecentlySynced() {
		// Check for actuality up-date
		return isSameDay() && 
				System.currentTimeMillis() - lastUpdateMillis <= AppConfig.cacheMaxAgeSeconds * 1000;
	}

	/**
	 * Could we presume this session to be alive?
	 */
	public boolean isSessionRecent() {
		// Check for actuality up-date
		return System.currentTimeMillis() - lastSyncMillis <= AppConfig.defaultTimeoutSeconds * 1000;
	}

	/**
	 * Uses the default time zone. While lastUpdateMillis is still 0, its day lies in 1970, so this
	 * returns false until loadConfig runs.
	 */
	private boolean isSameDay() {
		Calendar now = Calendar.getInstance();
		
		Calendar updateDay = Calendar.getInstance();
		updateDay.setTimeInMillis(lastUpdateMillis);
		
		return now.get(Calendar.YEAR) == updateDay.get(Calendar.YEAR)
			&& now.get(Calendar.DAY_OF_YEAR) == updateDay.get(Calendar.DAY_OF_YEAR);
	}
}
