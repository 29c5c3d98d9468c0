/*
 * Stores the user email, the salted hash of the card-password code, its remaining tries and set
 * time, a pending PaymentRequest as JSON, and a wipe flag, all in one private SharedPreferences
 * file. Every write is committed synchronously. setCode stores an MD5 hex of the code plus
 * AppConfig.hashSecret plus a per-install salt, and isCodeValid recomputes that hash for an
 * attempt. getSavedHash first migrates any legacy plain code into a hash. A tries count of 0 makes
 * the saved hash read as absent, so a fresh install and setCode(null) both mean that no code
 * exists.
 */
package dk.melvivan.android.mobilporto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import lib.common.util.log.Logger;

import dk.melvivan.android.mobilporto.data.PaymentRequest;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hold all saved variables.
 * Must be instantiated with the application context
 * Uses saved prefs to access the data. (application context needed for the shared preferences)
 *
 */
public class AppState {

	public static int instanceCount = 0;
	
	private Context context = null;
	
	//=========== constructor and properties
	
	public AppState(Context context) {
		this.context = context;
	}

	//=========== general preferences (get)
	
	private int getPrefInt(String key, int defaultValue) {
		return getPrefs().getInt(key, defaultValue);
	}
	
	private long getPrefLong(String key, long defaultValue) {
		return getPrefs().getLong(key, defaultValue);
	}
	
	private String getPrefString(String key, String fallbackValue) {
		return getPrefs().getString(key, fallbackValue);
	}
	
	private boolean getPrefBoolean(String key, boolean b) {
		return getPrefs().getBoolean(key, b);
	}
	
	//=========== general preferences (save)
	private void putPrefInt(String key, int putVal) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(key, putVal);
		// commit writes synchronously, so the next getPrefs read already sees the value.
		editor.commit();
	}
	
	private void putPrefLong(String key, long val) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putLong(key, val);
		editor.commit();
	}
	
	private void putPrefString(String key, String fromString) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(key, fromString);
		editor.commit();
	}

	private void removePref(String key) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.remove(key);
		editor.commit();
	}
	
	
	
	//=========== internal helper methods
	private String hashWithSalt(String password) {
		// The order password, secret, salt must match the order used when the hash was stored, or
		// every saved hash stops matching.
		return md5Hex(password + AppConfig.hashSecret + getOrCreateSalt());
	}
	
	private String md5Hex(String password) {
		MessageDigest digest = null;
		
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) { //not possible
			Logger.debug("MPORTO.APPSTATE", "Could not do MD5");
		}
		
		digest.update(password.getBytes(), 0, password.length());
		// Signum 1 keeps the value positive. toString(16) drops leading zeros, so the result can
		// be shorter than 32 characters; it is only compared with output of this same method.
		BigInteger mycrypt = new BigInteger(1, digest.digest());
		return mycrypt.toString(16);
	}
	
	private SharedPreferences getPrefs() {
		// The file is looked up by name on every call, so all AppState instances share the same
		// data.
		return this.context.getSharedPreferences("mporto.prefs", Context.MODE_PRIVATE);
	}
	
	
	//=========== code (general methods)
	
	private synchronized String getOrCreateSalt() {
		// The salt is created once, as the current time in hex, and reused afterwards. If the salt
		// key is lost, a new salt makes every stored hash fail to match.
		String saltVal = getPrefString("mporto.saved.salt", null);
		
		if(saltVal == null) { //create initial salt
			saltVal = Long.toHexString(System.currentTimeMillis());
			putPrefString("mporto.saved.salt", saltVal);
		}

		return saltVal;
	}
	
	public String getEmail() {
		return getPrefString("mporto.email", "");
	}
	
	public synchronized void setCodeTriesLeft(int num) {
		putPrefInt("mporto.saved.code.triesleft", num);
	}
	
	public synchronized void setCodeTimestamp(long stamp) {
		putPrefLong("mporto.saved.code.tstamp", stamp);
	}
	
	public synchronized void setPreOrder(PaymentRequest request) { //we store the pre order into a JSON string to secure the state of it.
		//serialize and store preorder
		String serialized = null;
		
		if(request != null) {
			//serialize json and store
			try {
				// If toJson throws, serialized stays null. Storing null through the editor removes
				// the key, so getPreOrder then returns null.
				JSONObject prep = request.toJson();
				serialized = prep.toString();
			} catch (JSONException e) {
				Logger.error("MPORTO.APPSTATE", "Ups. Got json exception", e);
			}
			
		}

		Logger.debug("MPORTO.APPSTATE", "storing json string "+serialized);

		putPrefString("mporto.saved.preorder", serialized);
	}
	
	
	//==========
	
	public synchronized void setEmail(String email) {
		putPrefString("mporto.email", email);
	}
	
	public synchronized boolean hasEmail() {
		return !TextUtils.isEmpty(getEmail());
	}
	
	/**
	 * Returns false when there is no hash or no tries are left. It never decrements the tries
	 * count itself.
	 */
	public boolean isCodeValid(String codeAttempt) {

		String hashed = getSavedHash();
		if(hashed == null) return false;
		if(hashed.equals(hashWithSalt(codeAttempt))) return true;
		return false;
	}
	
	public synchronized String getLatestErrorCode() {
		return getPrefString("mporto.latest.errcode", "N/A");
	}
	public synchronized void setCode(String code) {
		if(code == null) {
			setCodeTriesLeft(0);
			setCodeTimestamp(0);
			// Putting a null string removes the key, and the tries count is also 0, so
			// getSavedHash returns null.
			putPrefString("mporto.saved.hash", code); //clear
		} else {
			// A fresh code gets 3 tries and a timestamp of now, which restarts the password
			// timeout.
			setCodeTriesLeft(3);
			setCodeTimestamp(System.currentTimeMillis());
			String hash = hashWithSalt(code);
			putPrefString("mporto.saved.hash", hash);
		}
	}

	/*
	 * Will convert any old saved user codes into the new format we are using.
	 */
	public synchronized void convertCodeToHash() {
		// The legacy key holds a plain code. This runs on every getSavedHash call but acts only
		// while that key exists, then deletes it.
		String pin = getPrefString("mporto.saved.code", null);
		
		if(pin != null) {
			String newSaltedHash = hashWithSalt(pin);
			putPrefString("mporto.saved.code", null); //clear the old pin code
			putPrefString("mporto.saved.hash", newSaltedHash); //put the new code
		}
	}
	
	public synchronized String getSavedHash() {
		int tries = getCodeTriesLeft();
		// A count of 0 hides any stored hash, so callers treat the code as unset.
		if(tries == 0) return null;
		
		convertCodeToHash();
		
		return getPrefString("mporto.saved.hash", null);
	}
	
	public synchronized int getCodeTriesLeft() {
		return getPrefInt("mporto.saved.code.triesleft", 0);
	}
	
	public synchronized long getCodeTimestamp() {
		return getPrefLong("mporto.saved.code.tstamp", 0);
	}
	
	public synchronized boolean shouldWipeCreditCards() {
		return getPrefBoolean("mporto.wipe_saved_creditcards", false);
	}
	
	public synchronized void clearPreOrder() {
		removePref("mporto.saved.preorder");
	}
	
	/**
	 * Returns null when nothing is stored or when the stored JSON fails to parse.
	 */
	public synchronized PaymentRequest getPreOrder() {
		PaymentRequest pr = null;
		String serialized = getPrefString("mporto.saved.preorder", null);
		
		Logger.debug("MPORTO.APPSTATE", "fetched json string "+serialized);
		
		if(serialized != null) { //deserialize from json string
			try {
				JSONObject obj = new JSONObject(serialized);
				pr = PaymentRequest.fromJson(obj);
			} catch (JSONException e) {
				Logger.error("MPORTO.APPSTATE", "Error parsing json", e);
			}
		}

		return pr;
	}
}
