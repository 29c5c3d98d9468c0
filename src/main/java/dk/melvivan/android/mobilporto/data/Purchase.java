package dk.melvivan.android.mobilporto.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable through Timestamped, with the creation time in milliseconds.
 */
public class Purchase extends Timestamped {
	public long id = 0;
	public long salesDate = 0;
	public long expireDate = 0;
	public String status = null;	
	public String cardExpiryDate = null;
	public String cardIssuer = null;
	public String cardScrambledData = null;
	public String cardHash = null;	
	public List<PurchaseGroup> groups = null;	
	public boolean mailNotSent = false;
	public PurchaseSummary summary = new PurchaseSummary();
	
	public class PurchaseGroup implements Serializable {		
		public int weight = 0;
		public int price = 0;
		public String priority = null;
		public String category = null;
		public String destination = null;
		public List<ItemCode> codes = null;			
	}
	
	public class ItemCode implements Serializable {
		public String code = "";
	}	
	
	public class PurchaseSummary implements Serializable {
		/**
		 * Scans the groups in order and returns the first non-empty code, or null if there is
		 * none. groups and every codes list must be non-null.
		 */
		public String findFirstCode() {
			for (PurchaseGroup g : groups) {
				for (ItemCode i: g.codes) {
					if (!TextUtils.isEmpty(i.code)) {
						return i.code;
					}
				}
			}
			return null;
		}
	}
}
