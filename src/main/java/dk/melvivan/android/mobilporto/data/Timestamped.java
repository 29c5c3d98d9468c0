/*
 * Records each subclass instance's creation time in epoch milliseconds.
 */
package dk.melvivan.android.mobilporto.data;

import java.io.Serializable;

public abstract class Timestamped implements Serializable {
	protected long timestamp = 0;
	
	protected Timestamped() {
		timestamp = System.currentTimeMillis();
	}
}
