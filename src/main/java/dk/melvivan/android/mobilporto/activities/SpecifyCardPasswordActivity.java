/*
 * Lets the user enter a new card password twice and stores it in the app state when both entries
 * agree. Both fields share an input filter that drops any typed or pasted chunk containing
 * whitespace. The keyboard's next action moves from the first field to the second, and done on the
 * second runs the same check as the save button. clickedSave clears both fields and shows a dialog
 * on a mismatch or on a password shorter than four characters; otherwise it hides the keyboard,
 * saves the code and finishes with RESULT_OK, while back finishes with RESULT_CANCELED.
 */
package dk.melvivan.android.mobilporto.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.postdanmark.android.mobilporto.R;

/**
 * Activity for specifying a saved credit card code.
 * 
 * 
 */
public class SpecifyCardPasswordActivity extends BaseActivity implements TextView.OnEditorActionListener {

    private EditText codeField1 = null;
    private EditText codeField2 = null;
    private Button saveButton = null;

    /**
     * Hides any active keyboard
     * 
     * @param viewWithFocus
     *            the view that got focus
     */
    private void hideKeyboard(TextView viewWithFocus) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes through the window token of the given view, which is why callers pass the
        // field that holds focus.
        imm.hideSoftInputFromWindow(viewWithFocus.getWindowToken(), 0);
    }

    private void initViews() {

        setContentView(R.layout.saved_creditcard_code_specify);

        codeField1 = (EditText) findViewById(R.id.savedcc_codespec_code1);
        codeField2 = (EditText) findViewById(R.id.savedcc_codespec_code2);

        InputFilter nospaceFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                // Rejects the whole inserted text if any character in it is whitespace, e.g.
                // pasting "12 34" inserts nothing; returning null keeps the input unchanged.
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        codeField1.setOnEditorActionListener(this);
        codeField2.setOnEditorActionListener(this);

        // setFilters replaces any filters the layout declared with this single one.
        codeField1.setFilters(new InputFilter[] { nospaceFilter });
        codeField2.setFilters(new InputFilter[] { nospaceFilter });
    }

    /**
     * Method that clears the entered fields
     */
    private void clearFields() {
        codeField1.setText("");
        codeField2.setText("");
    }

    @Override
    public void clickedHistory(View v) {
        Logger.debug("MPORTO.SPECIFYCARDPWDACTIVITY", "History clicked");
        super.clickedHistory(v);
        finish();
    }
    
    @Override
    public void clickedMobilePorto(View v) {
        Logger.debug("MPORTO.SPECIFYCARDPWDACTIVITY", "MobilePorto clicked");
        // Unlike clickedHistory, this does not call the base class, so it only closes this screen.
        finish();
    }

    public void clickedSave(View v) {
        Logger.debug("MPORTO.SPECIFYCARDPWDACTIVITY", "cliked Save");
        String first = codeField1.getText().toString();
        String second = codeField2.getText().toString();

        // Mismatch is checked first, then length and spaces, so "123" typed twice fails the length
        // rule while "1234" and "1235" fail as different.
        if (!first.equals(second)) {
            clearFields();
            Dialog dialog = DialogHelper.createPasswordsDifferDialog(this, 3001);
            dialog.show();
        } else {
            // The minimum is 4 characters, e.g. "123" is refused and "1234" accepted; the space
            // check repeats the filter's rule.
            if (first.length() < 4 || first.contains(" ")) {
                // This password is not OK.
                clearFields();
                Dialog dialog = DialogHelper.createPasswordNotAllowedDialog(this, 3002);
                dialog.show();
            } else {
                
                // The keyboard is hidden for whichever field holds focus before the screen closes.
                if (codeField1.hasFocus()) {
                    hideKeyboard(codeField1);
                }
                if (codeField2.hasFocus()) {
                    hideKeyboard(codeField2);
                }

                // OK. we have a winner
                app.getAppState().setCode(first);
                // The result carries no data; the new code is kept only in the app state.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug("MPORTO.SPECIFYCARDPWDACTIVITY", "cliked Back");
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        Logger.debug("MPORTO.SPECIFYCARDPWDACTIVITY", "IME Action " + actionId);

        // Next on the first field moves focus; on the second field every action is consumed, but
        // only done runs the save check.
        if (v == codeField1) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                codeField2.requestFocus();
                handled = true;
            }
        } else if (v == codeField2) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Runs the same validation as the save button.
                clickedSave(saveButton);
            }
            handled = true;
        }

        return handled;
    }

}
