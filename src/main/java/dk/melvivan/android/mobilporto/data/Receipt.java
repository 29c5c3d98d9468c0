package dk.melvivan.android.mobilporto.data;

import java.io.Serializable;
import java.util.List;

public class Receipt extends Timestamped implements Serializable {	
	public long id = 0;
	public long salesDate = 0;
	public long expireDate = 0;
	public String title = null;
	public String description = null;
	public int count = 0;
	public boolean paid = false;
	public boolean cancelled = false;
	public List<ReceiptLine> lines = null;	
		
	/**
	 * This is an inner class, not a static one, so each line holds its Receipt and serializing a
	 * line writes the whole receipt too.
	 */
	public class ReceiptLine extends Timestamped implements Serializable {
		public long id = 0;		
		public String name = null;
		public int priceA = 0;
		public int priceB = 0;
		public String note = "";
		public int quantity = 0;
		public int lineWeight = 0;
	}		
}
