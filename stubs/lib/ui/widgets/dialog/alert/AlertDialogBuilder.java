package lib.ui.widgets.dialog.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the maker's dialog builder (imported under several package names, each caller with its
 * own setter names): builds an android AlertDialog with up to three buttons and shows it. A button's
 * listener gets the activity's content view, and the dialog closes after the click.
 */
public class AlertDialogBuilder {

	private final Activity activity;
	private final AlertDialog.Builder builder;
	private AlertDialog dialog;

	private AlertDialogBuilder(Activity activity) {
		this.activity = activity;
		this.builder = new AlertDialog.Builder(activity);
	}

	public static AlertDialogBuilder create(Activity activity) {
		return new AlertDialogBuilder(activity);
	}

	public static AlertDialogBuilder getInstance(Activity activity) {
		return new AlertDialogBuilder(activity);
	}

	public AlertDialogBuilder setTitle(CharSequence title) { builder.setTitle(title); return this; }
	public AlertDialogBuilder setTitle(int titleId) { builder.setTitle(titleId); return this; }
	public AlertDialogBuilder setTitleText(CharSequence title) { return setTitle(title); }
	public AlertDialogBuilder setMessage(CharSequence message) { builder.setMessage(message); return this; }
	public AlertDialogBuilder setMessageText(CharSequence message) { return setMessage(message); }

	public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
		builder.setOnCancelListener(listener);
		return this;
	}

	// The first, single or positive button
	private CharSequence positiveText = "OK";
	private View.OnClickListener positiveListener;
	public AlertDialogBuilder setPositiveButtonText(CharSequence text) { positiveText = text; return this; }
	public AlertDialogBuilder setPositiveText(CharSequence text) { positiveText = text; return this; }
	public AlertDialogBuilder setFirstButtonText(CharSequence text) { positiveText = text; return this; }
	public AlertDialogBuilder setButtonText(CharSequence text) { positiveText = text; return this; }
	public AlertDialogBuilder setPositiveButtonListener(View.OnClickListener l) { positiveListener = l; return this; }
	public AlertDialogBuilder setPositiveClickListener(View.OnClickListener l) { positiveListener = l; return this; }
	public AlertDialogBuilder setFirstButtonListener(View.OnClickListener l) { positiveListener = l; return this; }
	public AlertDialogBuilder setButtonListener(View.OnClickListener l) { positiveListener = l; return this; }
	public AlertDialogBuilder setOnButtonClickListener(View.OnClickListener l) { positiveListener = l; return this; }

	// The second or negative button
	private CharSequence negativeText;
	private View.OnClickListener negativeListener;
	public AlertDialogBuilder setNegativeText(CharSequence text) { negativeText = text; return this; }
	public AlertDialogBuilder setSecondButtonText(CharSequence text) { negativeText = text; return this; }
	public AlertDialogBuilder setNegativeClickListener(View.OnClickListener l) { negativeListener = l; return this; }
	public AlertDialogBuilder setSecondButtonListener(View.OnClickListener l) { negativeListener = l; return this; }

	// The neutral button
	private CharSequence neutralText;
	private View.OnClickListener neutralListener;
	public AlertDialogBuilder setNeutralButtonText(CharSequence text) { neutralText = text; return this; }
	public AlertDialogBuilder setNeutralButtonListener(View.OnClickListener l) { neutralListener = l; return this; }

	public AlertDialog show() {
		builder.setPositiveButton(positiveText, forward(positiveListener));
		if (negativeText != null || negativeListener != null) {
			builder.setNegativeButton(negativeText == null ? "Cancel" : negativeText, forward(negativeListener));
		}
		if (neutralText != null || neutralListener != null) {
			builder.setNeutralButton(neutralText == null ? "" : neutralText, forward(neutralListener));
		}
		dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null) {
					listener.onClick(activity.findViewById(android.R.id.content));
				}
			}
		};
	}
}
