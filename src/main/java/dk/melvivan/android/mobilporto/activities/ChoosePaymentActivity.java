/*
 * Lets the user choose how to pay for the product named in the session's payment request:
 * MobilePay, a new credit card or a saved card. Continuing also requires ticking the terms
 * checkbox. onCreate resolves the product from saved state or from the session. Each onResume
 * rebuilds the views, checks the choice flags against what the session and card store allow, and
 * writes the heading text. Continue either finishes with RESULT_OK or opens a card screen, whose
 * result onActivityResult turns into this screen's own result.
 */
package dk.melvivan.android.mobilporto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.melvivan.android.mobilporto.PortoTextFormatter;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.melvivan.android.mobilporto.data.Product;
import dk.melvivan.android.mobilporto.config.AppConfig;
import dk.postdanmark.android.mobilporto.R;

import java.util.HashMap;

public class ChoosePaymentActivity extends BaseActivity {
    
    private Button continueButton = null;
    private Button qmarkButton = null;
    private RadioButton mobileRadio = null;
    private RadioButton creditCardRadio = null;
    private RadioButton savedCardRadio = null;
    private CheckBox acceptCheckBox = null;
    private TextView infoView1 = null;
    private TextView infoView2 = null;
    private TextView infoHeadingView = null;
    
    /**
     * The user's choice of method. buttonClick always sets the three flags as an exclusive group,
     * and setupViews reconciles them with what is currently allowed.
     */
    private boolean useCreditCard = false;
    private boolean useMobilePay = false;
    private boolean useSavedCard = false;
    private boolean termsAccepted = false;
    
    /**
     * A productId of 0 means no product, and onCreate closes the screen in that case.
     */
    private long productId = 0;
    private int productPriority = 0;
    private long productTypeId = 0;
    private Product selectedProduct = null;
    
    /**
     * These are recomputed from the session and card store on every setupViews call and are not
     * saved with the instance state.
     */
    private boolean mobileDisabled = false;
    private boolean creditCardAllowed = false;
    private boolean savedCardAllowed = false;
    private boolean mobileAvailable = false;
    
    /**
     * True only when onCreate read the product from the session rather than from saved state.
     * setupViews uses it to preselect a saved card on first display.
     */
    private boolean freshPreorder = false;

    private void finishWithReason(String reason) {
        Logger.debug("MPORTO.CHOOSEPAYMENTACT","Finishing because ... ... " + reason);
        finish();
    }
 
    /**
     * Continue is enabled when the terms are accepted and any method is chosen. The button and its
     * fade animation are touched only when the enabled state changes, unless force is set.
     * setupViews sets force because the layout, and so the button, was just rebuilt.
     */
    private void updateContinueButton(boolean force) {        
        boolean shouldBeEnabled = false;
        if (termsAccepted && (useMobilePay || useCreditCard || useSavedCard)) {
            shouldBeEnabled= true;
        }

        if (force || shouldBeEnabled != continueButton.isEnabled()) {
            continueButton.setEnabled(shouldBeEnabled);
            
            Animation animation;
            if (shouldBeEnabled) {
                animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_semi);
            } else {
                animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_semi);
            }
            continueButton.setAnimation(animation);
        }
    }
    
    
    private void loadPaymentState()
    {
        savedCardAllowed = false;
        creditCardAllowed = false;
        mobileDisabled = false;
        // MobilePay is shown only if the config allows it, and is shown but disabled when the
        // session's app version flags it.
        mobileDisabled = app.getSessionState().appVersion.mobilePayDisabled;
        mobileAvailable = AppConfig.getInstance().isMobilePayAllowed();
        creditCardAllowed = !app.getSessionState().appVersion.creditCardDisabled;
        // The cutoff is now in seconds minus 60*60*24*30*2 = 5,184,000 seconds, which is 60 days.
        // Pruning runs before the count below, so expired cards cannot enable the saved-card
        // option.
        app.getCardStore().deleteCardsUsedBefore( (System.currentTimeMillis()/1000) -(60L*60L*24L*30L*2L) ); //Fjerner kort der er stillet sig mere end to måneder gamle.
        savedCardAllowed = app.getCardStore().countCards() > 0;
    }
    
    private void setupViews() {

        //Hent informationerne fra appsession.
        loadPaymentState();

        // Every view is looked up again after the layout is shown, because each setupViews call
        // replaces the previous views.
        showLayout(R.layout.choosepayment);

        continueButton = (Button) findViewById(R.id.bt_choosepayment_continue);
        qmarkButton = (Button) findViewById(R.id.bt_choosepayment_qmark);
        acceptCheckBox = (CheckBox) findViewById(R.id.cb_choosepayment_acceptterms);
        mobileRadio = (RadioButton) findViewById(R.id.choosepayment_rb_mobile);
        creditCardRadio = (RadioButton) findViewById(R.id.choosepayment_rb_creditcard);
        savedCardRadio = (RadioButton) findViewById(R.id.choosepayment_rb_saved_creditcard);

        // Visibility and enablement are applied here first. They are applied again after the flags
        // are reconciled further down, where disallowed choices are also unchecked.
        if (!mobileAvailable) {
            mobileRadio.setVisibility(View.GONE);
        } else {
            mobileRadio.setVisibility(View.VISIBLE);
            if(mobileDisabled)
            {
                mobileRadio.setEnabled(false);
            }                        
        }
        if(!creditCardAllowed)
        {
            creditCardRadio.setEnabled(false);
        }
        if(!savedCardAllowed)
        {
            savedCardRadio.setEnabled(false);
        }

        infoHeadingView = (TextView) findViewById(R.id.choosepayment_tv_info);
        infoView1 = (TextView) findViewById(R.id.choosepayment_tv_info1);
        infoView2 = (TextView) findViewById(R.id.choosepayment_tv_info2);

        //Update state
        acceptCheckBox.setChecked(termsAccepted);
        
        // A remembered MobilePay choice that is no longer possible falls back to credit card. The
        // credit-card check right after may clear that as well.
        if(useMobilePay && (mobileDisabled || !mobileAvailable))
        {
            useMobilePay=false;
            useCreditCard=true; //Hvor der ikke er mobilepay.
            useSavedCard=false;
        }
        if(useCreditCard && !creditCardAllowed)
        {
            useCreditCard = false;
        }

        if(useSavedCard && !savedCardAllowed)
        {
            useSavedCard = false;
        }
        
        // On a fresh request where both card options are allowed, a saved card is preselected over
        // any earlier choice. For example, with freshPreorder true, one stored card and credit
        // card not disabled, useSavedCard becomes the only flag set.
        if(freshPreorder && creditCardAllowed && savedCardAllowed)
        {
            useMobilePay = false;
            useCreditCard = false;
            useSavedCard = true;            
        }  

        //Select a preselected radio button to get things going
        if(!useMobilePay && !useCreditCard && !useSavedCard)
        {
            useMobilePay=false;
            useCreditCard=true; //Hvor der ikke er mobilepay.
            useSavedCard=false;
        }

        mobileRadio.setChecked(useMobilePay);
        creditCardRadio.setChecked(useCreditCard);
        savedCardRadio.setChecked(useSavedCard);
        
        if (!mobileAvailable) {
            mobileRadio.setVisibility(View.GONE);
            useMobilePay = false;
            mobileRadio.setChecked(useMobilePay);
        } else {
            mobileRadio.setVisibility(View.VISIBLE);
            if(mobileDisabled)
            {
                mobileRadio.setEnabled(false);
                useMobilePay = false;
                mobileRadio.setChecked(useMobilePay);
            }
            
        }
        if(!creditCardAllowed)
        {
            creditCardRadio.setEnabled(false);
            useCreditCard = false;
            creditCardRadio.setChecked(useCreditCard);
        }
        if(!savedCardAllowed)
        {
            savedCardRadio.setEnabled(false);
            useSavedCard = false;
            savedCardRadio.setChecked(useSavedCard);
        }
        
        //Update display and setup texts

        String category = "";
        String geoArea = "";

        // geoArea 1 and 2 map to the Danish and world names. Any other value is logged and leaves
        // the name empty.
        switch (selectedProduct.geoArea) {
        case 1:
            geoArea = getResources().getString(R.string.geo_name_dk);
            break;
        case 2:
            geoArea = getResources().getString(R.string.geo_name_wrld);
            break;
        default:
            Logger.error("MPORTO.CHOOSEPAYMENTACT", "invalid geoArea: " + selectedProduct.geoArea);
            break;
        }
        HashMap< String, String > cmsTextStrings = app.getSessionState().getTexts();
        
        // Category text by priority. In the quick variant, 2000 gives "Quick" and 2010 gives an
        // empty string. Otherwise, 2000 gives "A-" and 2010 gives "B-". Any other priority is
        // logged and leaves the category empty.
        if(app.isQuickVariant())
        {
            switch(productPriority)
            {
            case 2000: 
                category = "Quick";
                break;
            case 2010: //Kategori B
                break;
            default:
                Logger.error("MPORTO.CHOOSEPAYMENTACT", "invalid priority: "+productPriority);
                break;
            }
        }
        else
        {
            switch (productPriority) {
            case 2000: // Kategori A
                category = "A-";
                break;
            case 2010: //Kategori B
                category = "B-";
                break;
            default:
                Logger.error("MPORTO.CHOOSEPAYMENTACT", "invalid priority: "+productPriority);
                break;
            }
        }
        // The two resource format strings are used unless the session's texts contain both heading
        // keys. If they do, a single CMS heading is shown instead.
        if( cmsTextStrings == null || !cmsTextStrings.containsKey("APP_PAYMENT_HEADING_A_TEXT") || !cmsTextStrings.containsKey("APP_PAYMENT_HEADING_B_TEXT") )
        {
            String infoTxt1 = getResources().getString(R.string.choosepayment_infotext1_format);
            // The arguments go in the order category, geo name and weight, for example "A-", the
            // Danish name and the product's weight.
            infoView1.setText(String.format(infoTxt1,category, geoArea, selectedProduct.weight));
            
            String infoTxt2 = getResources().getString(R.string.choosepayment_infotext2_format);
            infoView2.setText(String.format(infoTxt2,
                    PortoTextFormatter.formatPrice(selectedProduct.priceForCategory(productPriority))));
            
            // set both to visible
            
            infoView1.setVisibility(View.VISIBLE);
            infoView2.setVisibility(View.VISIBLE);
            infoHeadingView.setVisibility(View.GONE);
        }
        else
        { 
            // In the quick variant, the A heading is used only for the "Quick" category. Otherwise
            // it is used only for "A-". Every other case, including an empty category, gets the B
            // heading.
            String headingText = app.isQuickVariant() ?
                    "Quick".equals(category) ? cmsTextStrings.get("APP_PAYMENT_HEADING_A_TEXT") : 
                        cmsTextStrings.get("APP_PAYMENT_HEADING_B_TEXT")
                    : "A-".equals(category) ? 
                            cmsTextStrings.get("APP_PAYMENT_HEADING_A_TEXT") 
                    : cmsTextStrings.get("APP_PAYMENT_HEADING_B_TEXT"); 
            // Placeholders are replaced literally. A text that lacks a placeholder is left
            // unchanged by that step.
            headingText = headingText.replace("{COUNTRY}",geoArea);
            headingText = headingText.replace("{PRODUCT_PRICE}", PortoTextFormatter.formatPrice(selectedProduct.priceForCategory(productPriority))); // productPrice
            
            headingText = headingText.replace("{WEIGHT}", selectedProduct.weight + "");
                        
            headingText = headingText.replace("{LETTER_TYPE}", category);

            infoHeadingView.setText(headingText);
            // set both to invisible

            infoView1.setVisibility(View.GONE);
            infoView2.setVisibility(View.GONE);
            infoHeadingView.setVisibility(View.VISIBLE);
        }
            
        selectedTab = 20;
        
        updateBottomBar();
        // Forced so the newly inflated button gets its enabled state and animation whatever its
        // default was.
        updateContinueButton(true);
    }

    private void setupOnResume() {
        // Views are not rebuilt while the session reports that it is restarting.
        if (!app.getSessionState().isRestarting())
        {
            setupViews();
        }
    }

    /**
     * One click handler for the radios, the terms checkbox, Continue and the question-mark button,
     * dispatched by comparing view identity. A radio click replaces all three flags, and a
     * checkbox click copies its checked state.
     */
    public void buttonClick(View v) {
        Logger.debug("MPORTO.CHOOSEPAYMENTACT", "radiobutton click called");
        
        if (v == creditCardRadio || v == mobileRadio || v == savedCardRadio || v == acceptCheckBox)
        {
            if(v == creditCardRadio)
            {
                useMobilePay = false;
                useCreditCard = true;
                useSavedCard = false;                
            }
            if(v == mobileRadio)
            {
                useMobilePay = true;
                useCreditCard = false;
                useSavedCard = false;
            }
            if(v == savedCardRadio)
            {
                useMobilePay = false;
                useCreditCard = false;
                useSavedCard = true;                
            }
            if (v == acceptCheckBox) {
                termsAccepted = acceptCheckBox.isChecked();
            }
            
            Logger.debug("MPORTO.CHOOSEPAYMENTACT","useMobilePay:"+useMobilePay+" useCreditCard:"+useCreditCard +" useSavedCreditCard:"+useSavedCard);
            
            updateContinueButton(false);
        }
        else if (v == continueButton) {
            // A saved card takes precedence, then a new card. Each opens a screen with request
            // code 2 or 1, which onActivityResult handles.
            if(useSavedCard)
            {
                Intent intent = new Intent(this, SavedCardListEditorActivity.class);
                startActivityForResult(intent, 2);
            }else if(useCreditCard)
            {
                Intent intent = new Intent(this, ChooseSaveCreditCardActivity.class);
                startActivityForResult(intent,1);
            }
            else
            {                
                if( useMobilePay ){
                    // If MobilePay is not installed, a dialog is shown and the screen stays open
                    // with the request unchanged. Otherwise paymentMethod 1030 is written to the
                    // session request before finishing.
                    if(!app.isMobilePayInstalled()){
                        DialogHelper.createNoMobilePayDialog(ChoosePaymentActivity.this).show();
                        return;
                    }
                    app.getSessionState().getPaymentRequest().paymentMethod = 1030;
                }
                setResult(Activity.RESULT_OK);
                finish();
            }            
        }
        else if (v == qmarkButton) {
            startActivity(new Intent(getApplicationContext(), TermsAndConditionsActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the new-card screen. Only RESULT_OK is passed up; any other result leaves
        // this screen open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();            
        }
        // Request 2 is the saved-card list. OK finishes with OK. Cancel rebuilds the views, so the
        // saved-card option reflects the card store as it is now. Result codes 2 and 3 are passed
        // up as 11 and 12.
        if(requestCode == 2) {
            if(resultCode == Activity.RESULT_OK )
            {
                setResult(Activity.RESULT_OK);
                finish();              
            }
            else if(resultCode == Activity.RESULT_CANCELED )
            {
                setupViews(); //Der er ikke valgt et kredit kort.
            }
            else if(resultCode == 2)
            {
                Logger.debug("MPORTO.CHOOSEPAYMENTACT","Yes. I know. Wants to delete card code" );
                setResult( 11 );
                finish(); 
            }
            else if(resultCode == 3)
            {
                Logger.debug("MPORTO.CHOOSEPAYMENTACT","Yes. I know. Wants to delete card code" );
                setResult( 12 );
                finish(); 
            }            
        }

    }

    @Override
    public void onBackPressed() {
        Logger.debug("MPORTO.CHOOSEPAYMENTACT", "Caught backpress.");
        // No result is set, so the caller receives RESULT_CANCELED.
        finishWithReason("backpress");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug("MPORTO.CHOOSEPAYMENTACT","onCreate");

        // Restored values take precedence over the session request. freshPreorder is false here,
        // so the user's restored choice is not replaced by the saved-card preselection.
        if (savedInstanceState != null) {            
            useCreditCard = savedInstanceState.getBoolean("ccard", false);
            useMobilePay = savedInstanceState.getBoolean("mobilepay",false);
            termsAccepted = savedInstanceState.getBoolean("accepted", false);
            
            useSavedCard = savedInstanceState.getBoolean("use_saved_ccard", false);
            
            productId = savedInstanceState.getLong("prod_id", 0);
            productPriority = savedInstanceState.getInt("prod_prio", 0);
            productTypeId = savedInstanceState.getLong("ptype_id", 0);
            
            freshPreorder = false;
        } else {
            
        	PaymentRequest preorder = app.getSessionState().getPaymentRequest();
            // Without a session request there is no product to pay for, so the screen closes.
            if (preorder == null) {
                finishWithReason("no preorder");
                return;
            }
            productId = preorder.productId;
            productPriority = preorder.productPriority;
            
            freshPreorder = true;
        }
        
        Logger.debug("MPORTO.CHOOSEPAYMENTACT", "Product id is " + productId);
        // A product id of 0, or an id the session cannot find, closes the screen.
        if (productId == 0) {
            finishWithReason("productid is 0");
        } else {
            selectedProduct = app.getSessionState().findItem(productId);
            if (selectedProduct == null) {
                finishWithReason("no mSelectedProduct");
            } else {
                Logger.debug("MPORTO.CHOOSEPAYMENTACT", "Choose payment activity launched");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupOnResume();
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug("MPORTO.CHOOSEPAYMENTACT","onSaveInstanceState");
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("ccard", useCreditCard);
        outState.putBoolean("mobilepay", useMobilePay);
        outState.putBoolean("use_saved_ccard", useSavedCard);
        
        outState.putBoolean("accepted", termsAccepted);
        outState.putLong("prod_id", productId);
        outState.putInt("prod_prio", productPriority);
        outState.putLong("ptype_id", productTypeId);
        super.onSaveInstanceState(outState);
    }
}
