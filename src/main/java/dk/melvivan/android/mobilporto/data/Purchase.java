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
	public String title = null;	
	public String code = null;
	public String email = null;
	public String transactionId = null;
	public String status = null;	
	public List<PurchaseGroup> groups = null;	
	public boolean paid = false;
	public PurchaseSummary summary = new PurchaseSummary();
	
	public class PurchaseGroup implements Serializable {		
		public int priceA = 0;
		public int priceB = 0;
		public String title = null;
		public String description = null;
		public String unit = null;
		public List<ItemCode> items = null;			
	}
	
	public class ItemCode implements Serializable {
		public String code = "";
	}	
	
	public class PurchaseSummary implements Serializable {
		/**
		 * Scans the groups in order and returns the first non-empty code, or null if there is
		 * none. groups and every items list must be non-null.
		 */
		public String findFirstCode() {
			for (PurchaseGroup g : groups) {
				for (ItemCode i: g.items) {
					if (!TextUtils.isEmpty(i.code)) {
						return i.code;
					}
				}
			}
			return null;
		}
	}
}
