/*
 * Builds the app's Android alert dialogs through public static factories, each pairing string
 * resources with button behavior and returning a created Dialog that the caller still has to show.
 * Most error factories route through buildErrorDialogBuilder, which appends a nonzero error code
 * to the title and can finish the calling activity on OK. buildErrorDialogBuilderWithMessage does
 * the same for a message already resolved to a String. Confirm and notice dialogs go through
 * createOkCancelDialog or createOkDialog, which dismiss first and then run caller-supplied
 * Runnables, while buildQuitDialogBuilder ends the activity on either of its buttons.
 */
package dk.melvivan.android.mobilporto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import lib.common.util.log.Logger;
import dk.mobilepay.sdk.core.MobilePayInstaller;
import dk.postdanmark.android.mobilporto.R;

/**
 * The class holds no instance state and every member is static, so callers use the factories
 * without creating an instance.
 */
@SuppressWarnings("unused")
public class DialogHelper {

    /**
     * Tag passed to every Logger.debug call here, so these dialog log lines can be filtered
     * together.
     */
    private final static String CLASS_ID = "MPORTO.DIALOGHELPER";

    /**
     * The error code only decorates the title: 0 leaves the title bare, while 42 gives the title
     * followed by two spaces and [42]; closeOnOK decides whether OK also finishes the activity.
     */
    public static Dialog createOrderStatusNotPaidDialog(final Activity activity, final boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_get_order_status_mobilepay_not_paid_title,
                        R.string.dialog_get_order_status_mobilepay_not_paid_message, errorCode, closeOnOK);

        return builder.create();
    }

    public static Dialog createOrderStatusRefundedDialog(final Activity activity, final boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_get_order_status_mobilepay_refunded_title,
                        R.string.dialog_get_order_status_mobilepay_refunded_message, errorCode, closeOnOK);

        return builder.create();
    }

    public static Dialog createOrderStatusCancelledDialog(final Activity activity, final boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_get_order_status_mobilepay_status_cancelled_title,
                        R.string.dialog_get_order_status_mobilepay_status_cancelled_message, errorCode, closeOnOK);

        return builder.create();
    }

    /**
     * The message resource is used as a format string and errorCode is inserted into it, so a
     * nonzero code shows both in the message and in the title; the resource's placeholder must
     * accept an int, such as %d.
     */
    public static Dialog createCaptureLayerErrorDialog(final Activity activity, final boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilderWithMessage(activity, R.string.dialog_capture_mobilepay_layer_error_title,
                        String.format(activity.getResources().getString(R.string.dialog_capture_mobilepay_layer_error_message), errorCode), errorCode, closeOnOK);

        return builder.create();
    }

	/**
	 * Same simple error dialog as the others, but setIcon on the returned builder adds the
	 * platform alert icon, which is why the builder helper returns an unbuilt builder.
	 */
	public static Dialog createUnableToSendMailDialog(final Activity activity, final boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_unable_to_send_mail_title,
                        R.string.dialog_unable_to_send_mail_message, errorCode, closeOnOK).setIcon(android.R.drawable.ic_dialog_alert);

        return builder.create();
    }

    /**
     * Set up a alert dialog for displaying an error to the user.
     *
     * @return Alert dialogue builder
     */
    private static AlertDialog.Builder buildErrorDialogBuilder(final Activity activity, int title,
                                                               int message, int errorCode, final boolean closeOnOK) {

        // Logs the same text as buildErrorDialogBuilderWithMessage and createOkDialog, so the log
        // alone does not tell the three apart.
        Logger.debug(CLASS_ID, "Building simple error dialog");
        // Setup a INFO alert dialog
        final Context context = MobilPortoApp.getInstance().getApplicationContext();
        // The title text is resolved through the application context from MobilPortoApp instead of
        // the activity, and becomes a plain String so the code can be appended to it.
        String txt = context.getResources().getString(title);
        // Zero means "no code": e.g. 17 gives the title plus "  [17]", while 0 leaves it
        // unchanged; negative codes are appended as well.
        if (errorCode != 0){
        	txt += "  [" + errorCode + "]";
        }
        // The builder uses the activity as its context, while only the title lookup used the
        // application context.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Not cancelable, so back presses and outside taps do nothing and the OK button is the
        // user's way to close it.
        builder.setTitle(txt).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Logger.debug(CLASS_ID, "clicked the OK button");
                        dialog.dismiss();
                        // Finish activity
                        if (closeOnOK && activity != null) {
                            activity.finish();
                        }
                    }
                });
		// Returned without create() so callers can still chain more settings, as
		// createUnableToSendMailDialog does with its icon.
		return builder;
    }

    /**
     * Counterpart of buildErrorDialogBuilder for a message already built at runtime, such as
     * formatted or server-supplied text; title suffix, cancel rule and OK handling are identical.
     */
    private static AlertDialog.Builder buildErrorDialogBuilderWithMessage(final Activity activity, int title,
                                                               String message, int errorCode, final boolean closeOnOK) {

        Logger.debug(CLASS_ID, "Building simple error dialog");
        // Setup a INFO alert dialog
        final Context context = MobilPortoApp.getInstance().getApplicationContext();
        // Same title rule as the resource-id variant: a nonzero code is appended in brackets after
        // two spaces.
        String txt = context.getResources().getString(title);
        if (errorCode != 0) {
            txt += "  [" + errorCode + "]";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(txt).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Logger.debug(CLASS_ID, "clicked the OK button");
                        dialog.dismiss();
                        // Finish activity
                        if (closeOnOK && activity != null) {
                            activity.finish();
                        }
                    }
                });
        return builder;
    }

    /**
     * Unlike the error dialogs this one is cancelable, so back or an outside tap closes it with no
     * action, just as the negative button does.
     */
    public static Dialog createNoMobilePayDialog(final Activity activity) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(R.string.dialog_no_mobilepay_title)
		  .setMessage(R.string.dialog_no_mobilepay_message)
		  .setCancelable(true)
		  .setNegativeButton(R.string.dialog_no_mobilepay_cancel, new DialogInterface.OnClickListener() {
		       public void onClick(final DialogInterface dialog, final int id) {
			  dialog.dismiss();
		   }
		   })
		  .setPositiveButton(R.string.dialog_no_mobilepay_install, new DialogInterface.OnClickListener() {
		       // The dialog is dismissed first, then the download Intent of MobilePayInstaller is
		       // started from the caller's activity.
		       public void onClick(final DialogInterface dialog, final int id) {
			   // Install MobilePay
			   dialog.dismiss();
			   // The MobilePay SDK installer builds the download intent for this activity, and the
			   // activity then starts it.
			   Intent intent = MobilePayInstaller.getInstance().createDownloadIntent(activity);
			   activity.startActivity(intent);
		   }
		   });

	  return builder.create();
    }

    /**
     * Passes false for closeOnOK, so OK only dismisses and the user stays on the password screen
     * to try again.
     */
    public static Dialog createPasswordsDifferDialog(Activity activity, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_cc_pwd_not_valid_title,
                        R.string.dialog_cc_pwd_two_passwords_differ, errorCode, false);
        return builder.create();
    }


    /**
     * Create an OK/Cancel dialogue.
     * @param activity The antecedent activity
     * @param title String resource id for the title
     * @param message String resource id for the message
     * @param ok String resource id for the OK button
     * @param cancel String resource id for the cancel button
     * @param onOK Runnable to be called if OK is clicked (can be null)
     * @param onCancel Runnable to be called if Cancel is clicked (can be null)
     * @return the dialog
     */
    private static Dialog createOkCancelDialog(final Activity activity, int title, int message, int ok, int cancel,
                                                       final Runnable onOK, final Runnable onCancel) {
        // Both button texts and the title and message are resource ids, letting callers pick
        // labels such as yes/no or ok/cancel.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so only one of the two buttons closes it and exactly one of the
        // callbacks gets its chance to run.
        builder.setTitle(title).setMessage(message).setCancelable(false);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismiss comes before the callback, so a Runnable that opens another dialog or
                // finishes the activity runs after this one is gone.
                dialog.dismiss();
                // A null Runnable makes the button act as a plain close.
                if (onOK != null) {
                    onOK.run();
                }
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        });

        return builder.create();
    }

    /**
     * Like buildErrorDialogBuilder but with no error code in the title and a callback on OK
     * instead of an option to finish the activity.
     */
    private static Dialog createOkDialog(final Activity activity, int title, int message, final Runnable onOK)
    {
        Logger.debug(CLASS_ID, "Building simple error dialog");
        // Setup a INFO alert dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Logger.debug(CLASS_ID, "clicked the OK button");
                        // Dismiss first, then the optional callback, same order as
                        // createOkCancelDialog.
                        dialog.dismiss();
                        if (onOK != null) {
                            onOK.run();
                        }
                    }
                });
        return builder.create();

    }

    /**
     * Chooses the message by retries: 0, 1 and 2 pick the matching text0, text1 or text2 resource.
     */
    public static Dialog createPasswordWrongDialog(final Activity activity, int retries, final Runnable onOK) {
        // Starts at 0 only as a placeholder; every path that reaches createOkDialog has replaced
        // it.
        int text = 0;
        switch (retries) {
            case 0:
                text = R.string.dialog_cc_pwd_was_wrong_text0;
                break;
            case 1:
                text = R.string.dialog_cc_pwd_was_wrong_text1;
                break;
            case 2:
                text = R.string.dialog_cc_pwd_was_wrong_text2;
                break;
            default:
                // Any other count, e.g. 3 or -1, returns null instead of a dialog, so callers must
                // check the result before showing it.
                return null;
        }

        return createOkDialog(activity, R.string.dialog_cc_pwd_was_wrong_title, text, onOK);
    }

    /**
     * Takes CharSequence title and text, so callers pass already resolved or styled text rather
     * than resource ids; OK only dismisses.
     */
    public static Dialog createMessageDialog(final Activity activity, final CharSequence title, final CharSequence text) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title).setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Yes is the positive button and runs whenChoosingYes; No gets a null callback, so it only
     * dismisses.
     */
    public static Dialog createDeleteCreditCardDialog(final Activity activity, final Runnable whenChoosingYes) {
        return createOkCancelDialog(activity, R.string.dialog_delete_creditcard_tile,
                R.string.dialog_delete_creditcard_message, R.string.dialog_yes, R.string.dialog_no, whenChoosingYes, null);
    }

    /**
     * OK runs whenNewPassword and Cancel runs whenCancel after dismissing; either may be null.
     */
    public static Dialog createForgottenPasswordDialog(final Activity activity, final Runnable whenNewPassword, final Runnable whenCancel) {
        return createOkCancelDialog(activity, R.string.dialog_cc_pwd_confirm_forgotten_title,
                R.string.dialog_cc_pwd_confirm_forgotten_text, R.string.dialog_ok, R.string.dialog_cancel, whenNewPassword, whenCancel);
    }

    /**
     * Carries no error code in the title; when closeOnOK is true, OK finishes the activity right
     * after dismissing.
     */
    public static Dialog createNoNetworkDialog(final Activity activity, final boolean closeOnOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_no_network_title)
                .setMessage(R.string.dialog_no_network_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        // Finish activity
                        if (closeOnOK) {
                            activity.finish();
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Generic fallback error; finishOnOk is passed through as the closeOnOK flag of the shared
     * builder.
     */
    public static Dialog createGenericTechnicalErrorDialog(final Activity activity, boolean finishOnOk, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_generic_technical_error_title,
                        R.string.dialog_generic_technical_error_message, errorCode, finishOnOk);
        return builder.create();
    }

    /**
     * Uses the String-message builder because the text is supplied at runtime rather than from
     * resources; the message must be non-null.
     */
    public static Dialog createWebshopClosedDialog(final Activity activity, boolean finishOnOK, String webshopClosedMessageUndecoded, int errorCode) {

        // Turn HTML line breaks into newlines
        String temp = webshopClosedMessageUndecoded.replace("<br/>",  "\n");
        // Only the exact form <br/> becomes a newline, e.g. "Closed<br/>Back soon" shows on two
        // lines, while <br>, <br /> and other tags remain as literal text.
        AlertDialog.Builder builder =
                buildErrorDialogBuilderWithMessage(activity, R.string.dialog_createorder_webshop_is_closed_title,
                        temp, errorCode, finishOnOK);
        return builder.create();
    }

    
    /**
     * Set up a alert dialog (with a quit button) for displaying an error to the user.
     *
     * @return Alert dialogue builder
     */
    private static AlertDialog.Builder buildQuitDialogBuilder(final Activity activity, int title,
                                                               int message, int errorCode, final boolean closeOnOK) {
        // Setup a INFO alert dialog
        final Context context = MobilPortoApp.getInstance().getApplicationContext();
        // Same title rule as the other builders: a nonzero code is appended in brackets after two
        // spaces.
        String txt = context.getResources().getString(title);
        if (errorCode != 0){
        	txt += "  [" + errorCode + "]";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Two buttons that both end the activity: the negative one finishes right away, the
        // positive one opens a store page and then finishes.
        builder.setTitle(txt).setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_quit, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    	// Finish activity
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                })
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Logger.debug(CLASS_ID, "clicked the OK button");
                        // Open the store page of the app on Google Play
                        activity.getPackageName();
                        final String url = String.format("market://details?id=%s", "se.postnord.private");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK starts the store in its own task, and CLEAR_WHEN_TASK_RESET
                        // marks it for clearing when the task is reset from the launcher.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        // If no app handles market: links, the ActivityNotFoundException is
                        // swallowed; the finally block finishes the activity either way, so the
                        // user leaves in both cases.
                        try {
                        	activity.startActivity(intent);
                        } catch(ActivityNotFoundException anf) {
                        } finally {
                        	// Finish activity, regardless if it failed/succeeded
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    	// Dismiss runs after finish has already been requested, so the dialog is
                    	// closed as the activity goes away.
                    	dialog.dismiss();
                    }
                });
		return builder;
    }


    /**
     * Shares the title with createPasswordsDifferDialog and only the message differs; false keeps
     * the user on the screen after OK.
     */
    public static Dialog createPasswordNotAllowedDialog(Activity activity, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_cc_pwd_not_valid_title,
                        R.string.dialog_cc_pwd_password_is_not_allowed, errorCode, false);
        return builder.create();
    }


    /**
     * Notice with no error code; onOK runs after dismissing and may be null.
     */
    public static Dialog createPasswordSavedDialog(Activity activity, Runnable onOK) {
        return createOkDialog(activity, R.string.dialog_cc_pwd_saved_title, R.string.dialog_cc_pwd_saved_text, onOK);
    }


    /**
     * Generic MobilePay failure; finishOnOk becomes the closeOnOK flag of the shared builder.
     */
    public static Dialog createGenericMobilePayErrorDialog(final Activity activity, boolean finishOnOk, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_generic_mobilepay_error_title,
                        R.string.dialog_generic_mobilepay_error_message, errorCode, finishOnOk);
        return builder.create();
    }

    /**
     * Generic error for the card payment provider, built the same way as the MobilePay one with
     * its own strings.
     */
    public static Dialog createGenericNetsErrorDialog(final Activity activity, boolean finishOnOk, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_generic_nets_error_title,
                        R.string.dialog_generic_nets_error_message, errorCode, finishOnOk);
        return builder.create();
    }

	/**
	 * MobilePay update-app error; OK only dismisses unless closeOnOK is true.
	 */
	public static Dialog createMobilePayUpdateAppDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_mobilepay_error_update_app_title,
                        R.string.dialog_mobilepay_error_update_app_message, errorCode, closeOnOK);
        return builder.create();
    }

	/**
	 * Timeout reported from the MobilePay flow, shown with the shared error builder.
	 */
	public static Dialog createMobilePayTimeoutDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_mobilepay_error_timeout_title,
                        R.string.dialog_mobilepay_error_timeout_message, errorCode, closeOnOK);
        return builder.create();
    }

	/**
	 * MobilePay limits error, same code-in-title and finish-on-OK handling.
	 */
	public static Dialog createMobilePayLimitsDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_mobilepay_error_limits_title,
                        R.string.dialog_mobilepay_error_limits_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Merchant-side timeout variant, distinct from the plain MobilePay timeout only by its
     * strings.
     */
    public static Dialog createMobilePayMerchantTimeoutDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_mobilepay_error_merchant_timeout_title,
                        R.string.dialog_mobilepay_error_merchant_timeout_message, errorCode, closeOnOK);
        return builder.create();
    }

	/**
	 * Shown when the MobilePay SDK reports itself outdated; the shared builder supplies the OK
	 * handling.
	 */
	public static Dialog createMobilePaySdkOutdatedDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_mobilepay_error_sdk_outdated_title,
                        R.string.dialog_mobilepay_error_sdk_outdated_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Transport-level failure; the error code in the title lets the user report which call failed.
     */
    public static Dialog createHttpLayerErrorDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_http_layer_error_title,
                        R.string.dialog_http_layer_error_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Reply that could not be parsed as JSON; uses the same shared error builder.
     */
    public static Dialog createUnparsableJsonDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_rpc_unparsable_json_title,
                        R.string.dialog_rpc_unparsable_json_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Invalid e-mail reported while creating an order; callers usually pass false to keep the form
     * open.
     */
    public static Dialog createEmailNotValidDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_createorder_email_not_valid_title,
                        R.string.dialog_createorder_email_not_valid_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Uses buildQuitDialogBuilder, so OK leads to the store page and Quit finishes the activity;
     * both end the activity whatever closeOnOK is.
     */
    public static Dialog createVersionNotSupportedDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildQuitDialogBuilder(activity, R.string.dialog_rpc_version_not_supported_title,
                        R.string.dialog_rpc_version_not_supported_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Unsupported platform, shown with the plain OK builder and not the quit variant used for
     * unsupported versions.
     */
    public static Dialog createPlatformNotSupportedDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_rpc_platform_not_supported_title,
                        R.string.dialog_rpc_platform_not_supported_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Product not found while creating an order; one of several order-creation errors sharing one
     * pattern.
     */
    public static Dialog createProductNotFoundDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_createorder_product_not_found_title,
                        R.string.dialog_createorder_product_not_found_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Amount out of range while creating an order, same title suffix and OK handling.
     */
    public static Dialog createAmountOutOfRangeDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_createorder_amount_out_of_range_title,
                        R.string.dialog_createorder_amount_out_of_range_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Priority out of range while creating an order.
     */
    public static Dialog createPriorityOutOfRangeDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_createorder_priority_out_of_range_title,
                        R.string.dialog_createorder_priority_out_of_range_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * No connection to the card payment provider while placing an order.
     */
    public static Dialog createNoNetsConnectionDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_placeorder_no_connection_to_nets_title,
                        R.string.dialog_placeorder_no_connection_to_nets_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Card payment provider error while placing an order; distinct strings from the generic
     * provider error above.
     */
    public static Dialog createNetsErrorDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_placeorder_nets_error_title,
                        R.string.dialog_placeorder_nets_error_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Invalid payment method while placing an order.
     */
    public static Dialog createPaymentMethodInvalidDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_placeorder_paymentmethod_invalid_title,
                        R.string.dialog_placeorder_paymentmethod_invalid_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Payment method error while placing an order; differs from the invalid case only in its
     * strings.
     */
    public static Dialog createPaymentMethodErrorDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_placeorder_paymentmethod_error_title,
                        R.string.dialog_placeorder_paymentmethod_error_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Invalid MobilePay signature during capture.
     */
    public static Dialog createMobilePaySignatureInvalidDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_capture_mobilepay_signature_invalid_title,
                        R.string.dialog_capture_mobilepay_signature_invalid_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Capture found the order not paid.
     */
    public static Dialog createCaptureNotPaidDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_capture_mobilepay_not_paid_title,
                        R.string.dialog_capture_mobilepay_not_paid_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Capture found the order cancelled.
     */
    public static Dialog createCaptureOrderCancelledDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_capture_mobilepay_status_order_cancelled_title,
                        R.string.dialog_capture_mobilepay_status_order_cancelled_message, errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Like createCaptureLayerErrorDialog, the message resource is formatted with errorCode, so its
     * placeholder must accept an int.
     */
    public static Dialog createCaptureStatusErrorDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilderWithMessage(activity, R.string.dialog_capture_mobilepay_status_error_title,
                        String.format(activity.getResources().getString(R.string.dialog_capture_mobilepay_status_error_message), errorCode), errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Formats errorCode into the order-status message the same way, through the String-message
     * builder.
     */
    public static Dialog createOrderStatusErrorDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilderWithMessage(activity, R.string.dialog_get_order_status_mobilepay_status_error_title,
                        String.format(activity.getResources().getString(R.string.dialog_get_order_status_mobilepay_status_error_message), errorCode), errorCode, closeOnOK);
        return builder.create();
    }

    /**
     * Order cancelled as reported by the order status check, separate from the MobilePay-specific
     * cancelled status dialog.
     */
    public static Dialog createOrderCancelledDialog(final Activity activity, boolean closeOnOK, int errorCode) {
        AlertDialog.Builder builder =
                buildErrorDialogBuilder(activity, R.string.dialog_get_order_status_order_cancelled_title,
                        R.string.dialog_get_order_status_order_cancelled_message, errorCode, closeOnOK);
        return builder.create();
    }
}
