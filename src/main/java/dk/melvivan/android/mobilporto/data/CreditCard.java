/*
 * Plain data holder whose fields are all public and mutable, so callers fill it before
 * StorageDao.insertCard and read it back from listCards or findCard.
 */
package dk.melvivan.android.mobilporto.data;

/**
 * A saved credit card as StorageDao keeps it. Id 0 means not stored yet. lastUseTimestamp is in
 * epoch seconds.
 */
public class CreditCard {
	public long id = 0;
	public String expireDate = null;
	public String issuer = null;
	public String scrData = null;
	public String scrHash = null;
	public long lastUseTimestamp = 0;
}
