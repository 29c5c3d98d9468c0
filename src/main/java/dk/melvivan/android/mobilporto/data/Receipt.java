/*
 * A receipt with its total and a list of lines; the receipt and each line carry their own creation
 * timestamp.
 */
package dk.melvivan.android.mobilporto.data;

import java.io.Serializable;
import java.util.List;

public class Receipt extends Timestamped implements Serializable {	
	public long id = 0;
	public long salesDate = 0;
	public long expireDate = 0;
	public String email = null;
	public String status = null;
	public int total = 0;
	public boolean mailNotSent = false;
	public boolean cancelled = false;
	public List<ReceiptLine> lines = null;	
		
	/**
	 * This is a non-static inner class, so each line holds a reference to its Receipt, and
	 * serializing a line also serializes that receipt.
	 */
	public class ReceiptLine extends Timestamped implements Serializable {
		public long id = 0;		
		public String title = null;
		public int weight = 0;
		public int amount = 0;
		public String priority = "";
		public int price = 0;
		public int productSum = 0;
	}		
}
