package dk.melvivan.android.mobilporto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import dk.postdanmark.android.mobilporto.R;

/**
 * Dialog holding only a spinner, styled with R.style.ProgressDialog.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.ProgressDialog);
	}

	/**
	 * Helper method for creating and showing a loading dialog.
	 *
	 * @param context The {@link Context} to use.
	 * @param title The title in the progress dialog.
	 * @return A {@link LoadingDialog} that was shown to the user.
	 */
	public static LoadingDialog create(Context context, CharSequence title) {
		// Defaults to not cancelable with no cancel listener, so back cannot dismiss it.
		return create(context, title, false);
	}

	/**
	 * Helper method for creating and showing a loading dialog.
	 * 
	 * @param context The {@link Context} to use.
	 * @param title The title in the progress dialog.
	 * @param indeterminate Not used.
	 * @return A {@link LoadingDialog} that was shown to the user.
	 */
	public static LoadingDialog create(Context context, CharSequence title,
			boolean indeterminate) {
		return create(context, title, indeterminate, false, null);
	}

	/**
	 * Helper method for creating and showing a loading dialog.
	 * 
	 * @param context The {@link Context} to use
	 * @param title The title in the progress dialog.
	 * @param indeterminate Not used.
	 * @param cancelable Whether this dialog is cancelable.
	 * @param cancelListener A listener for canceling this dialog.
	 * @return A {@link LoadingDialog} that was shown to the user.
	 */
	public static LoadingDialog create(Context context, CharSequence title,
			boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// Every call builds a new dialog. Callers keep the returned one to dismiss it later.
		LoadingDialog dialog = new LoadingDialog(context);		
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);;
		dialog.addContentView(new ProgressBar(context),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
		// Already shown on return. Callers only need show to reopen it after a dismiss.
		dialog.show();
		return dialog;
	}
}
