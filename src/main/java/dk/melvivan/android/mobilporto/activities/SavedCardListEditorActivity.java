/*
 * Builds the saved card list from the card store and returns the chosen card id to the caller,
 * sometimes after a password step. loadCards creates the click listeners, inflates the layout and
 * calls showCards, which tags each row and each trash area with its card id; the listeners read
 * those tags to track selectedPaymentId and to ask for deletion. When the store is empty the
 * activity clears the app code and ends with RESULT_CANCELED. Choosing a card either starts a
 * password-specify or password-prompt activity, whose result onActivityResult handles, or fills
 * the session payment request and finishes with the id directly.
 */
package dk.melvivan.android.mobilporto.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import lib.common.util.log.Logger;
import dk.melvivan.android.mobilporto.DialogHelper;
import dk.melvivan.android.mobilporto.data.CreditCard;
import dk.melvivan.android.mobilporto.data.PaymentRequest;
import dk.postdanmark.android.mobilporto.R;

import java.util.List;

/**
 * View that lists the saved credit cards. The user can pick a card to
 * continue with, or click a trash can to delete a card. A deletion is
 * confirmed in a dialog, after which the card is deleted and the view is
 * reloaded.
 */
public class SavedCardListEditorActivity extends BaseActivity {

    /**
     * Holds card rows and, between them, untagged divider images; every scan of its children skips
     * those without a tag.
     */
    private LinearLayout cardList = null;
    private Button buyButton = null;
    /**
     * Set by loadCards from the store size; 0 ends the activity.
     */
    private int savedCardCount = 0;

    /**
     * Created in loadCards before showCards runs, because showCards attaches them to the new rows.
     */
    private OnClickListener onItemClick;
    private OnClickListener onTrashClick;
    private OnClickListener onBuyClick;

    /**
     * -1 means no card; it is saved and restored with the instance state.
     */
    private long deletedPaymentId = -1;
    /**
     * Id of the card to return; it stays -1 until a row is picked or a single card is selected
     * automatically.
     */
    private long selectedPaymentId = -1;

    /**
     * Confirm deletion of a card
     * 
     * @param cardId
     */
    private void confirmDelete(final long cardId) {
        Logger.debug("MPORTO.CARDLISTEDIT", "trashcan clicked");

        // Deletion happens only inside the Runnable, which the dialog runs on confirmation; cardId
        // is final so the Runnable can capture it.
        Dialog dialog = DialogHelper.createDeleteCreditCardDialog(this, new Runnable() {

            @Override
            public void run() {
                deleteCard(cardId);
            }

        });

        dialog.show();
    }

    /**
     * Removes the card and reloads the list.
     * 
     * @param cardId
     */
    private void deleteCard(long cardId) {
        Logger.debug("MPORTO.CARDLISTEDIT", "Confirmed deletion of " + cardId);
        // The whole list is rebuilt after deletion, so deleting the last card ends the activity
        // through the empty branch of loadCards.
        app.getCardStore().deleteCard(cardId);
        deletedPaymentId = -1;
        loadCards();
    }

    /**
     * Enables the buy button only while a row is checked and fades it in or out. Without
     * forceState the animation runs only when the enabled state changes, so a second click on an
     * already checked row does nothing. loadCards passes true so the first state always gets its
     * animation.
     */
    private void updateBuyButton(boolean forceState) {
        View checkedView = getCheckedCardView();
        boolean stateNow = (checkedView != null);
        if (forceState || (stateNow != buyButton.isEnabled())) {
            buyButton.setEnabled(stateNow);
            Animation anim;
            if (stateNow) {
                anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_semi);
            } else {
                anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_semi);
            }
            buyButton.setAnimation(anim);
        }

    }

    /**
     * Continue with one of the cards
     * 
     */
    private void proceedWithCard() {
        Logger.debug("MPORTO.CARDLISTEDIT", "button clicked ");

        View checkedView = getCheckedCardView();

        if (checkedView != null) {

            // Row tags hold the card id as a Long, set by showCards.
            long cardId = (Long) checkedView.getTag();
            Logger.debug("MPORTO.CARDLISTEDIT", "Using card id " + cardId);
            selectedPaymentId = cardId;

            // Password checks run in order: specify a new password if required, else prompt for
            // the existing one, else return at once; each request code matches a branch of
            // onActivityResult.
            if (app.mustSpecifyCardPassword()) {
                // Show code specify view
                Intent i = new Intent(this, SpecifyCardPasswordActivity.class);
                startActivityForResult(i, 98989);
            } else if (app.mustPromptForCardPassword()) {
                // Show prompt view
                Intent i = new Intent(this, PromptForCardPasswordActivity.class);
                startActivityForResult(i, 12341);
            } else {
                // Just return the card.
                app.getAppState().setCodeTimestamp(System.currentTimeMillis());
                returnSelectedCard();
            }

        }

    }

    private void returnSelectedCard() {
        PaymentRequest request = app.getSessionState().getPaymentRequest();
        // Without a session payment request only the id extra is returned; with one, the request
        // also gets payment method 1010 and the chosen card.
        if (request != null) {
            // Set data in paymentRequest.
            request.paymentMethod = 1010;
            request.savedCreditCardId = selectedPaymentId;
        }

        Intent i = new Intent();
        i.putExtra("id", selectedPaymentId);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Get the CardView that is radio buttoned. returns null if none are.
     * 
     * @return the checked card item view or null if none are selected.
     */
    private View getCheckedCardView() {
        // Returns the first tagged row whose radio button is checked; dividers have no tag and are
        // skipped.
        int childrenCount = cardList.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            final View cardView = cardList.getChildAt(i);
            if (cardView.getTag() != null) {
                RadioButton rb = (RadioButton) cardView.findViewById(R.id.ccarditem_rb);
                if (rb.isChecked()) {
                    return cardList.getChildAt(i);
                }
            }
        }
        return null;
    }

    private void finishWithoutCard() {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }

    public void showCards(List<CreditCard> cards) {

        // Rebuilds from scratch each time, so a reload after deletion leaves no old rows behind.
        cardList.removeAllViews();

        int added = 0;
        for (CreditCard c : cards) {
            LayoutInflater inflater = getLayoutInflater();
            // A divider comes before every row but the first, so n cards give n-1 dividers, e.g. 3
            // cards produce row, divider, row, divider, row.
            if (added > 0) {
                ImageView divider = new ImageView(this, null, 0, R.style.list_divider);
                divider.setImageResource(R.drawable.list_divider);
                // -1 is MATCH_PARENT for the width; the height is 1 pixel.
                divider.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
                divider.setImageResource(R.drawable.list_divider);
                cardList.addView(divider);
                Logger.debug("MPORTO.CARDLISTEDIT", "added divider");
            }

            ViewGroup cardItem = (ViewGroup) inflater.inflate(R.layout.saved_creditcards_item,
                    null);
            TextView nameTV = (TextView) cardItem.findViewById(R.id.ccarditem_tv_cardname);
            TextView numberTV = (TextView) cardItem.findViewById(R.id.ccarditem_tv_cardnumber);
            RadioButton rb = (RadioButton) cardItem.findViewById(R.id.ccarditem_rb);

            nameTV.setText(c.issuer);
            numberTV.setText(c.scrData);

            // Store card id in the view as a tag
            cardItem.setOnClickListener(onItemClick);
            // The id tag marks this child as a card row for getCheckedCardView and onItemClick.
            cardItem.setTag(c.id);

            Logger.debug("MPORTO.CARDLISTEDIT", "mSavedCardCount=" + savedCardCount);

            // A single card is checked and selected automatically; with several, the previous
            // selection survives a reload only if that card still exists, otherwise no row is
            // checked.
            if (cards.size() == 1) {
                rb.setChecked(true);
                selectedPaymentId = c.id;
            } else {
                rb.setChecked(c.id == selectedPaymentId);
            }

            View ta = cardItem.findViewById(R.id.ccarditem_iv_trashcan_area);
            // The trash area carries its own copy of the id because onTrashClick receives that
            // view, not the row.
            ta.setTag(c.id);
            ta.setOnClickListener(onTrashClick);
            cardList.addView(cardItem);

            added++;
        }

    }

    public void loadCards() {

        List<CreditCard> cards = app.getCardStore().listCards();
        savedCardCount = cards.size();

        // With no cards left, the stored code is cleared and the caller gets RESULT_CANCELED.
        if (savedCardCount == 0) {
            app.getAppState().setCode(null);
            finishWithoutCard();
        } else {

            onItemClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.debug("MPORTO.CARDLISTEDIT", "Clicked item id " + view.getId());
                    int cardListCount = cardList.getChildCount();

                    // Checks only the clicked row and unchecks all others, giving radio-group
                    // behaviour across separately inflated rows, and clears each trash area's
                    // selected state.
                    for (int i = 0; i < cardListCount; i++) {
                        View c = cardList.getChildAt(i);
                        if (c.getTag() != null) {
                            View trashCan = c.findViewById(R.id.ccarditem_iv_trashcan_area);
                            trashCan.setSelected(false);
                            RadioButton rb = (RadioButton) c.findViewById(R.id.ccarditem_rb);
                            rb.setChecked(c == view);
                            // The value is read from the clicked view, so it is the same on every
                            // pass through the loop.
                            selectedPaymentId = (Long) view.getTag();
                            Logger.debug("MPORTO.CARDLISTEDIT", "Changed mSelectedPaymentId to "
                                    + selectedPaymentId);
                        }
                    }
                    // Update button state
                    updateBuyButton(false);
                }
            };

            onTrashClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    long clickedId = (Long) view.getTag();
                    confirmDelete(clickedId);
                }
            };

            onBuyClick = new OnClickListener() {

                @Override
                public void onClick(View view) {
                    proceedWithCard();
                }
            };

            setContentView(R.layout.saved_creditcards);
            cardList = (LinearLayout) findViewById(R.id.savedcc_ll_cardlist);
            if (cardList == null) {
                Logger.debug("MPORTO.CARDLISTEDIT", "WTF?");
            } else {
                Logger.debug("MPORTO.CARDLISTEDIT", "WTF22222");
            }
            // Rows fly in from the right, each starting 0.3 of the animation length after the
            // previous one.
            Animation fi = AnimationUtils.loadAnimation(this, R.anim.fly_in_from_right);
            LayoutAnimationController lac = new LayoutAnimationController(fi, 0.3f);
            cardList.setLayoutAnimation(lac);

            showCards(cards);

            buyButton = (Button) findViewById(R.id.savedcc_bt_buy);
            buyButton.setOnClickListener(onBuyClick);

            // Must follow showCards so the button reflects the checked state of the new rows.
            updateBuyButton(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("MPORTO.CARDLISTEDIT", "activity result: " + resultCode + " Intent data:" + data);

        // Results from the prompt: OK returns the card, 3 is passed on to the caller, 2 keeps the
        // list open, and 4 finishes with result 2; any other code also keeps the list open.
        if (requestCode == 12341) {
            // Password prompt

            if (resultCode == RESULT_OK) {
                // Everything went right. Store selected Id in app session.
                returnSelectedCard();

            } else if (resultCode == 3) {
                // Pass the restart result on
                Intent intent = new Intent();
                setResult(3, intent);
                finish();
            } else if (resultCode == 2) {
                // One of the back buttons was pressed. Just go on.
                Logger.debug("MPORTO.CARDLISTEDIT", "Back has been pressed");
            } else if (resultCode == 4) {
                // The user has forgotten the password
                Logger.debug("MPORTO.CARDLISTEDIT", "Forgotten password man");
                setResult(2, new Intent());
                finish();
            }

        } else if (requestCode == 98989) {
            // From the specify screen only RESULT_OK has an effect; any other result leaves the
            // list open.
            if (resultCode == RESULT_OK) {
                // Everything went right. Store selected Id in app session.
                returnSelectedCard();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, even when a card is checked.
        Intent i = new Intent();
        setResult(Activity.RESULT_CANCELED, i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated activity restores the selection; a fresh start keeps -1, so a list of
        // several cards starts unchecked.
        if (savedInstanceState != null) {
            deletedPaymentId = savedInstanceState.getLong("deletedpayment", -1);
            selectedPaymentId = savedInstanceState.getLong("selectedpayment", -1);
        } else {
            deletedPaymentId = -1;
        }
        // Builds the whole UI, or finishes at once if the store has no cards.
        loadCards();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug("MPORTO.CARDLISTEDIT", "onSaveInstanceState");
        outState.putLong("deletedpayment", deletedPaymentId);
        outState.putLong("selectedpayment", selectedPaymentId);
        super.onSaveInstanceState(outState);
    }

}
