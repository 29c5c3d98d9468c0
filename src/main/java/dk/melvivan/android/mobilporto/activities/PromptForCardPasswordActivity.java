/*
 * Asks for a password before continuing and reports the outcome through result codes. clickedBuy
 * checks the entered text with app state. A correct password resets the tries to 3, records the
 * time and returns RESULT_OK. A wrong one lowers the try count, stores it, and shows a dialog.
 * Back returns 2, and confirming the forgotten-password dialog returns 4. The count is read from
 * app state in onCreate, so it carries over between launches.
 */
package dk.melvivan.android.mobilporto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.postdanmark.android.mobilporto.R;

public class PromptForCardPasswordActivity extends BaseActivity implements TextView.OnEditorActionListener {
	private EditText codeField =  null;
	private Button buyButton = null;
	
	//Allows us to exit when we've used up all retries
	private int remainingAttempts = 3;
	
	private String password = "";
	

	
	private void initViews() {
		setContentView(R.layout.saved_creditcard_code_prompt);
		
		codeField = (EditText) findViewById(R.id.savedcc_codeprompt_code);
		buyButton = (Button) findViewById(R.id.savedcc_codeprompt_buy);
		
		// If any character in the inserted text is whitespace, the whole insertion is replaced by
		// nothing; returning null keeps the input as typed. For example, pasting "ab c" inserts
		// nothing.
		InputFilter filter = new InputFilter() {
		    @Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		        for (int i = start; i < end; i++) {
		            if (Character.isWhitespace(source.charAt(i))) {
		                return "";
		            }
		        }
		        return null;
		    }
		};
	    codeField.setFilters(new InputFilter[]{filter});
	    codeField.setOnEditorActionListener(this);
	}
	
	public void clickedBuy(View v) {
		Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "Clicked buy");
		
		// Whitespace is not allowed in password.
		password = codeField.getText().toString().trim();
		// Empty input is ignored without using up an attempt.
		if (password.equals("")) {
			return;
		}
		
		// The field is cleared before the check, so after a wrong password it must be typed again.
		codeField.setText("");
		
		boolean passwordOk = app.getAppState().isCodeValid(password);
		if(passwordOk){
			//OK!
			app.getAppState().setCodeTriesLeft(3);
			app.getAppState().setCodeTimestamp(System.currentTimeMillis());
			setResult(RESULT_OK, new Intent());
			finish();
		}
		else {
			//Not ok!

			remainingAttempts = Math.max(remainingAttempts - 1, 0);
			app.getAppState().setCodeTriesLeft(remainingAttempts);
			Runnable r = null;
			
			// When the tries run out, the stored code and its timestamp are cleared, and a
			// runnable that ends the activity with result 3 is handed to the dialog; for other
			// counts r stays null.
			if(remainingAttempts == 0){
				// No attempts left: clear the stored password
				app.getAppState().setCode(null);
				app.getAppState().setCodeTimestamp(0L);
				r = new Runnable() {
					
					@Override
					public void run() {
						setResult(3);
						finish();
						
					}
				};
			}
			
			DialogHelper.createPasswordWrongDialog(this, remainingAttempts, r).show();
		}
	}
	
	
	public void clickedForgottenPassword(View v) {
		Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "Clicked forgotten password");

		
		// Confirming the dialog ends the activity with result 4.
		DialogHelper.createForgottenPasswordDialog(this, new Runnable() {
			
			@Override
			public void run() {
				//Delete all saved cards
				Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "We want to delete all saved credit cards now");
				
				setResult(4);
				finish();
			}
		}, null).show();
	}
	
	@Override
	public void onBackPressed() {
		Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "cliked Back");
		// Back does not call the base class; it ends with result 2.
		setResult(2);
		finish();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "creating");
		
		if (savedInstanceState != null) {
			password = savedInstanceState.getString("password");
			if(password == null){
				password = "";
			}
		}
		
		if (app.getAppState() == null) {
			Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "appstate is null");
		}
		else {
			Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "appstate is fine");
		}
		// The try count is read here, before the views exist.
		remainingAttempts = app.getAppState().getCodeTriesLeft();
		
		initViews();
		
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "IME Action " + actionId);
    	// Any editor action on the code field is consumed, but only Done starts the password
    	// check.
    	boolean didTest = false;
    	
    	if (v == codeField) {
			didTest = true;
    		if (actionId == EditorInfo.IME_ACTION_DONE) {
				clickedBuy(buyButton);
	        }
    	}
    	
		return didTest;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.debug("MPORTO.PROMPTFORCARDPASSWORDACTIVITY", "onSaveInstanceState");
		outState.putString("password", password);
	}

	
}
