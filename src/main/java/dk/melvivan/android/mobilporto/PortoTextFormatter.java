/*
 * Turns stored history items, prices and epoch-second dates into display text, using strings
 * loaded from app resources. initialize copies the resource strings into static fields, and every
 * other method reads them, so it must run before any formatting call. formatPortoLabel,
 * formatSummary and formatReceipt share one mapping. In mode 0, priority 2000 or 2010 becomes "A-"
 * or "B-". In mode 1 they become "Quick" or empty. geoArea 1 or 2 picks the Danish or the world
 * country name. In modes 0 and 1, an unmatched priority returns the null-or-broken text, and so
 * does an unmatched geoArea.
 */
package dk.melvivan.android.mobilporto;

import android.content.Context;
import android.content.res.Resources;

import dk.melvivan.android.mobilporto.data.HistoryItem;
import dk.postdanmark.android.mobilporto.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PortoTextFormatter {	
	private static MobilPortoApp app = null;
	/**
	 * Month names indexed by Calendar.MONTH (0 is January), so the resource array needs at least
	 * twelve entries.
	 */
	private static String[] months = null;
	private static String portoFormat =  null;
	private static String portoFormatHuman = null;
	private static String nullOrBrokenText = null;
	private static String receiptFormat = null;
	private static String receiptQuickFormat = null;
	private static String receiptNormalFormat = null;
	
	private static String weightUnit = null;
	private static String countryDk = null;
	private static String countryEur = null;
	private static String countryWorld = null;
	
	public static String formatDate(long unixtime) {
		// unixtime is in seconds; multiplying by 1000 gives the milliseconds Date expects.
		Date date = new Date(unixtime * 1000);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		
		// The four dashes hold the month's place because the pattern has no month letter; after
		// formatting they are replaced by the resource name for the month read above, keeping the
		// names independent of the device locale.
		String format = "d. ---- yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		String s = sdf.format(date);
		return s.replace("----", months[month]);		
	}
	
	public static String formatDateTime(long unixtime) {
		Date date = new Date(unixtime * 1000);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		
		// kk prints the hour as 1 to 24, so midnight shows as 24:mm:ss rather than 00.
		String format = "d. ---- yyyy, kk:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		String s = sdf.format(date);
		return s.replace("----", months[month]);		
	}
	
	/**
	 * Fills portoFormatHuman with prefix, country and weight, in that order. Unlike formatSummary
	 * it does not check the item for null.
	 */
	public static String formatPortoLabel(HistoryItem historyItem) {
		String formatString = portoFormatHuman;
		// Stays "X" when mode is neither 0 nor 1, because neither switch below runs.
		String prioStr = "X";
		
		// priority 2000 is category A, 2010 is category B
		if (historyItem.mode == 0) {
			switch (historyItem.priority) {
				case 2000: prioStr = "A-"; break;
				case 2010: prioStr = "B-"; break;
				default: return nullOrBrokenText;
			}
		}
		if (historyItem.mode == 1) {
			switch (historyItem.priority) {
				// Unlike formatSummary and formatReceipt, this label adds a trailing space after
				// "Quick".
				case 2000: prioStr = "Quick "; break;
				case 2010: prioStr = ""; break;
				default: return nullOrBrokenText;		
			}
		}
		
		String country = "";
		switch (historyItem.geoArea) {
			case 1: country = countryDk; break;
			case 2 : country = countryWorld; break;
			default: return nullOrBrokenText;	
		}	

		return String.format(formatString, prioStr, country, historyItem.weight);
	}	
	
	/**
	 * Maps null to a single space rather than an empty string.
	 */
	public static String dashesToSpaces(String text) {
		if (text == null) {
			return " ";
		} else {
			return text.replace("-", " ");
		}
	}	
	
	// Fills the placeholders of categoryATemplate for category A items, of defaultTemplate otherwise
	public static String applyTemplate(String defaultTemplate, String categoryATemplate, HistoryItem historyItem) {
		// Any priority other than 2000, including unknown values, selects defaultTemplate; mode is
		// not consulted here.
		String template = categoryATemplate;
		if (historyItem.priority != 2000) {
			template = defaultTemplate;
		}
		
		String country = "";
		switch (historyItem.geoArea) {
			case 1: country = countryDk; break;
			case 2: country = countryWorld; break;
			default: return nullOrBrokenText;
		}
		
		// Both "{WEIGHT}" and "[WEIGHT}" become the weight plus " gram", e.g. 50 gives "50 gram".
		// The price goes through formatPrice and the expiry date through formatDate.
		return template.replace("{WEIGHT}", Integer.toString(historyItem.weight) + weightUnit).
			replace("[WEIGHT}", Integer.toString(historyItem.weight) + weightUnit).
			replace("{COUNTRY}", country).
			replace("{PRODUCT_PRICE}", formatPrice(historyItem.price)).
			replace("{EXPIRY_DATE}", formatDate(historyItem.expireDate));
	}
	
	/**
	 * Caches the app and reads every resource string once; calling it again reloads them, for
	 * example after a locale change.
	 */
	public static void initialize(MobilPortoApp _app) {
		app = _app;
		Context ctx = app.getApplicationContext();
		Resources res = ctx.getResources();
		months = res.getStringArray(R.array.months);
		
		portoFormat = res.getString(R.string.textformatter_porto_format);
		portoFormatHuman = res.getString(R.string.textformatter_porto_format_human);
		
		nullOrBrokenText = res.getString(R.string.textformatter_porto_null_or_broken);
		
		receiptFormat = res.getString(R.string.receipt_portocode_format22);
		receiptQuickFormat = res.getString(R.string.receipt_portocode_format22_quick);
		receiptNormalFormat = res.getString(R.string.receipt_portocode_format22_normal);
		// The weight unit is fixed here rather than read from resources.
		weightUnit = " gram";
		
		countryDk = res.getString(R.string.geo_name_dk);
		countryEur = res.getString(R.string.geo_name_eur);
		countryWorld = res.getString(R.string.geo_name_wrld);
	}
	
	
	/**
	 * price is in hundredths: 1250 becomes 12.5 and prints as "12.50". The decimal separator
	 * follows the default locale.
	 */
	public static String formatPrice(long price) {
		DecimalFormat formatter = new DecimalFormat("0.00");
		return formatter.format((float) price / 100.0);
	}		
	
	/**
	 * Fills portoFormat with prefix, weight and country, which is a different argument order from
	 * formatPortoLabel.
	 */
	public static String formatSummary(HistoryItem historyItem) {
		if (historyItem == null) return nullOrBrokenText;
		String formatString = portoFormat;
		String prioStr = "X";
		
		if (historyItem.mode == 0) {
			switch (historyItem.priority) {
				case 2000: prioStr = "A-"; break;
				case 2010: prioStr = "B-"; break;
				default: return nullOrBrokenText;
			}
		}
		if (historyItem.mode == 1) {
			switch (historyItem.priority) {
				case 2000: prioStr = "Quick"; break;
				case 2010: prioStr = ""; break;
				default: return nullOrBrokenText;			 
			}
		}
		
		String country = "";
		switch (historyItem.geoArea) {
			case 1: country = countryDk; break;
			case 2: country = countryWorld; break;
			default: return nullOrBrokenText;
		}		

		return String.format(formatString, prioStr, historyItem.weight, country);
	}	
	
	
	public static String formatReceipt(HistoryItem historyItem) {
		if (historyItem == null) return nullOrBrokenText;
		
		// mode 0 and any mode other than 1 keep receiptFormat. In mode 1, priority 2000 uses the
		// quick template and 2010 the normal one.
		String format = receiptFormat;
		String prioStr = "X";
		
		if (historyItem.mode == 0) {
			switch (historyItem.priority) {
				case 2000: prioStr = "A-"; break;
				case 2010: prioStr = "B-"; break;
				default: return nullOrBrokenText;
			}
			format = receiptFormat;
		}
		if (historyItem.mode == 1) {	
			switch (historyItem.priority) {
				case 2000: prioStr = "Quick"; format = receiptQuickFormat; break;
				case 2010: prioStr = ""; format = receiptNormalFormat; break;
				default: return nullOrBrokenText;			
			}
		}

		String country = "";
		switch (historyItem.geoArea) {
			case 1: country = countryDk; break;
			case 2: country = countryWorld; break;
			default: return nullOrBrokenText;
		}		

		// The weight is inserted without the " gram" unit, unlike applyTemplate. {TYPE} receives
		// the prefix chosen above.
		String str = format.replace("{WEIGHT}", Integer.toString(historyItem.weight)).
			replace("[WEIGHT}", Integer.toString(historyItem.weight)).
			replace("{COUNTRY}", country).
			replace("{PRODUCT_PRICE}", formatPrice(historyItem.price)).
			replace("{EXPIRY_DATE}", formatDate(historyItem.expireDate)).
			replace("{TYPE}", prioStr);
	
		return str;
		
	}	
	
}
