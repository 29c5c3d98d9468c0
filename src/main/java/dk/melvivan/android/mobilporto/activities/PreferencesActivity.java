/*
 * Lets the user change the stored email by typing it twice. The fields are seeded from app state
 * on a fresh start, or from the saved bundle after recreation. clickedContinue compares the two
 * fields, then checks the format, then stores the value and closes. Next on the first field moves
 * focus to the second, and Done on the second hides the keyboard and runs the same continue path.
 * Going to another tab or pressing back also closes the screen, without storing anything.
 */
package dk.melvivan.android.mobilporto.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lib.common.util.log.Logger;
import dk.postdanmark.android.mobilporto.R;

public class PreferencesActivity extends BaseActivity implements TextView.OnEditorActionListener {

	private String email1Value = "";
	private String email2Value = "";
	
	private EditText email1Field = null;
	private EditText email2Field = null;
	
	private Button continueButton = null;
	
	/**
	 * Null or empty input is false; anything else must fully match the platform email pattern.
	 */
	private boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(email1Field.getWindowToken(), 0);
	}
	
	public void initViews(){

		setContentView(R.layout.preferences);

		email1Field = (EditText) findViewById(R.id.prefs_et_email1);
		email1Field.setText(email1Value);
		// Puts the cursor after the restored text.
		email1Field.setSelection(email1Field.length());
		email1Field.setOnEditorActionListener(this);
		
		email2Field = (EditText) findViewById(R.id.prefs_et_email2);
		email2Field.setText(email2Value);
		email2Field.setOnEditorActionListener(this);
		
		continueButton = (Button) findViewById(R.id.prefs_bt_continue);
		
		selectedTab = 30;
		
		updateBottomBar();
	}
	
	public void clickedContinue(View v) {
		Logger.debug("MPORTO.PREFERENCES", "Clicked continue");
		email1Value = email1Field.getText().toString();
		email2Value = email2Field.getText().toString();
		
		// The values are compared untrimmed, so a trailing space in only one field counts as a
		// mismatch, and that error is shown before any format check.
		if (!email1Value.equals(email2Value)) {
			Toast.makeText(this, R.string.preferences_error_emails_not_equal, Toast.LENGTH_LONG).show();
		}
		else if (!isValidEmail(email1Value)) {
			Toast.makeText(this, R.string.preferences_error_invalid_email, Toast.LENGTH_LONG).show();
		}
		else {
			// The email is stored only when both fields match and the format is valid; otherwise
			// the screen stays open with a toast.
			app.getAppState().setEmail(email1Value);
			finish();
		}
	}
	
	@Override
	public void clickedHistory(View view) {
		Logger.debug("MPORTO.PREFERENCES", "History clicked");
		super.clickedHistory(view);
		finish();
	}
	
	@Override
	public void clickedMobilePorto(View view) {
		super.clickedMobilePorto(view);
		finish();
	}

	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Restores what was typed before recreation rather than the stored email.
			email1Value = savedInstanceState.getString("mail1");
			email2Value = savedInstanceState.getString("mail2");
		}
		else {
			email1Value = app.getAppState().getEmail();
			// On a fresh start both fields show the stored email, so pressing continue at once
			// passes the match check.
			email2Value = email1Value;
		}
		
		initViews();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((v == email1Field) && (actionId == EditorInfo.IME_ACTION_NEXT)) {
			email2Field.requestFocus();
			email2Field.setSelection(email2Field.length());
			// Returns false so the focus move does not consume the action.
			return false;
		}
		else if ((v == email2Field) && (actionId == EditorInfo.IME_ACTION_DONE)) {
			hideKeyboard();
			clickedContinue(continueButton);
			return true;
		}
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The fields may still be null if initViews has not run, in which case empty strings are
		// saved.
		email1Value = (email1Field != null) ? email1Field.getText().toString() : "";
		email2Value = (email2Field != null) ? email2Field.getText().toString() : "";
		
		outState.putString("mail1", email1Value);
		outState.putString("mail2", email2Value);
		
	}

}
