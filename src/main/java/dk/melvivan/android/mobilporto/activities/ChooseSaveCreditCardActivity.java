/*
 * Asks whether a newly entered card should be saved, then records the answer on the session's
 * payment request: paymentMethod 1020 to save, 1000 not to. It then finishes with RESULT_OK. If
 * saving is chosen and the app state has no saved hash yet, a password screen opens first. The
 * choice is recorded only after that screen returns OK and the confirmation dialog runs its
 * action. Back finishes with RESULT_CANCELED, and the checkbox state is kept across recreation
 * under "savecreditcard".
 */
package dk.melvivan.android.mobilporto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.postdanmark.android.mobilporto.R;

public class ChooseSaveCreditCardActivity  extends BaseActivity {
    
    private boolean saveCard = false;
    
    private CheckBox saveCheckBox = null;
    private Button continueButton = null;
 
    /**
     * Request code for the password screen, matched in onActivityResult.
     */
    private int passwordRequestCode = 0x01;
    
    
    private void initViews()
    {
        
        setContentView(R.layout.choosepayment_savecard);
        
        saveCheckBox = (CheckBox)findViewById(R.id.cb_choosepayment_savecard_save_it);
        continueButton = (Button)findViewById(R.id.bt_choosepayment_savecard_continue);
        
        // Puts the restored choice back into the newly inflated checkbox.
        saveCheckBox.setChecked(saveCard);
        
    }
    
    private void saveChoiceAndFinish()
    {
        PaymentRequest request = app.getSessionState().getPaymentRequest();
        if(saveCard)
        {
            request.paymentMethod = 1020;
            
        }
        else
        {
            request.paymentMethod = 1000;
        }
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    public void buttonClick(View v)
    {
        
        if (v == saveCheckBox){
             //Toggle;
             saveCard = !saveCard;
             saveCheckBox.setChecked(saveCard);
        }
        
        if(v == continueButton)
        {
            // A password is needed only when saving and no hash is stored yet. In every other case
            // the choice is recorded at once.
            if (saveCard && app.getAppState().getSavedHash() == null) {
                startActivityForResult(new Intent(this, SpecifyCardPasswordActivity.class), passwordRequestCode);
            } else {
                saveChoiceAndFinish();
            }
        }
        
    }
   
   @Override
   public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
       super.onActivityResult(requestCode, resultCode, intent);

       if ( requestCode == passwordRequestCode ) {
           Logger.debug("MPORTO.BASEACTIVITY","Activity returned code");
           // Any other result leaves this screen open with nothing recorded on the request.
           if(resultCode == Activity.RESULT_OK) {
               DialogHelper.createPasswordSavedDialog(this, new Runnable() {
                @Override
                public void run() {
                    saveChoiceAndFinish();
                }
            }).show();
           }
       }
   }
       
    
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (icicle != null) {
            saveCard = icicle.getBoolean("savecreditcard", false);
        }
        initViews();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug("MPORTO.BASEACTIVITY","onSaveInstanceState");        
        outState.putBoolean("savecreditcard", saveCard );
    }
}
