/*
 * Asks for an email address twice and, when it is valid, stores it in app state and returns
 * RESULT_OK. On send the text is trimmed and lower-cased, then checked in this order: empty,
 * mismatch, format. Back returns RESULT_CANCELED with the launching intent, and first clears the
 * stored email if the fields are empty or differ. Typed text survives recreation through the
 * bundle.
 */
package dk.melvivan.android.mobilporto.activities;

import android.annotation.SuppressLint;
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

public class PromptForEmailActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Empty on a fresh start; unlike the preferences screen the fields are not seeded from the
	 * stored email.
	 */
	private String email1Value = "";
	private String email2Value = "";
	private EditText email1Field;
	private EditText email2Field;
	
	private Button sendButton=null;		//The Send button
	

	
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
		setContentView(R.layout.promptforemail);
		
		email1Field = (EditText) findViewById(R.id.promptforemail_et_email1);
		email1Field.setText(email1Value);
		email1Field.setSelection(email1Field.getText().length());
		email1Field.setOnEditorActionListener(this);
		
		email2Field = (EditText) findViewById(R.id.promptforemail_et_email2);
		email2Field.setText(email2Value);
		email2Field.setSelection(email2Field.getText().length());
		email2Field.setOnEditorActionListener(this);
		
		sendButton = (Button)findViewById(R.id.activatephone_bt_msisdn_send);
		sendButton.setOnClickListener(this);
		
		selectedTab = 20;
		
		updateBottomBar();
	}
	
	

	@Override
	public void clickedHistory(View view) {
		// Only logs; it does not call the base class, so the history tab does nothing on this
		// screen.
		Logger.debug("MPORTO.PROMPTFOREMAIL", "History clicked");

	}

	@Override
	public void onBackPressed() {
		Logger.debug("MPORTO.PROMPTFOREMAIL", "Caught backpress.");
		
		String email1 = email1Field.getEditableText().toString();
		String email2 = email2Field.getEditableText().toString();
		// The raw field text is compared here, so case or space differences also clear the stored
		// email; matching non-empty fields leave it as it was.
		if ((email1 == null) || email1.equals("") || !email1.equals(email2)) {
			app.getAppState().setEmail("");
		}

		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onClick(View v) {
		Logger.debug("MPORTO.PROMPTFOREMAIL", "Hey. button pressed");

		if (v == sendButton) {
			String email1 = email1Field.getEditableText().toString();
			String email2 = email2Field.getEditableText().toString();
			
			// Strip surrounding spaces and lower-case.
			email1 = email1.trim().toLowerCase();
			email2 = email2.trim().toLowerCase();
			
			email1Field.setText(email1);
			email2Field.setText(email2);
			
			// Only the first failing check shows its toast, and the screen stays open.
			if (TextUtils.isEmpty(email1) || TextUtils.isEmpty(email2)) {
				Toast.makeText(this, R.string.promptforemail_err_email_empty, Toast.LENGTH_LONG).show();
			}
			else if (!email1.equals(email2)) {
				Toast.makeText(this, R.string.promptforemail_err_email_mismatch, Toast.LENGTH_LONG).show();
			}
			else if (!isValidEmail(email1)) {
				Toast.makeText(this, R.string.promptforemail_err_email_invalid, Toast.LENGTH_LONG).show();
			}
			else {
				app.getAppState().setEmail(email1);
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores the field text saved in onSaveInstanceState under the same keys.
			email1Value = savedInstanceState.getString("EMAIL1");
			email2Value = savedInstanceState.getString("EMAIL2");
		}
		
		initViews();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((v == email1Field) && (actionId == EditorInfo.IME_ACTION_NEXT)) {
			// No return here, so the action falls through to return false and is not consumed.
			email2Field.requestFocus();
		}
		else if ((v == email2Field) && (actionId == EditorInfo.IME_ACTION_DONE)) {
			hideKeyboard();
			onClick(sendButton);
			return true;
		}
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.debug("MPORTO.PROMPTFOREMAIL", "onSaveInstanceState");
		// The field text is read directly, so unsent edits are kept across recreation.
		outState.putString("EMAIL1", email1Field.getText().toString());
		outState.putString("EMAIL2", email2Field.getText().toString());
		super.onSaveInstanceState(outState);
	}

	
}
