/*
 * A product with one price per category and a creation time inherited from Timestamped.
 */
package dk.melvivan.android.mobilporto.data;

import java.security.InvalidParameterException;
import java.util.Locale;

public class Product extends Timestamped {

	public long id = 0;
	public String title = null;
	public int weight = 0;
	public int priceA;
	public int priceB;
	public int geoArea;
	public long salesDate;
	public long expireDate;
	
	/**
	 * Priority 2000 (category A) returns priceA and 2010 (category B) returns priceB. Any other
	 * value, e.g. 0, throws InvalidParameterException.
	 */
	public int priceForCategory(int priority) {
		switch (priority) {
		case 2000: return priceA;		
		case 2010: return priceB;
		default:
			throw new InvalidParameterException("Illegal category. Must be CATEGORY_A or CATEGORY_B");
		}
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "{id: %d, title: %s, geoArea: %d, weight: %d, aPrice: %d, bPrice: %d}", id, title, geoArea, weight, priceA, priceB);
	}
}
