package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog, under the short names that the app's code
 * calls. It hands on to the platform's AlertDialog.
 */
public class c extends AlertDialog {
	protected c(Context context) {
		super(context);
	}

	/** The dialog's settings: a is the context, f the title. */
	public static class Params {
		public final Context a;
		public CharSequence f;

		Params(Context context) {
			a = context;
		}
	}

	/** The builder: b(message), a(view), a(positive), b(negative), a(cancel), a() to create. */
	public static class a {
		public final Params a;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			a = new Params(context);
		}

		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		public a a(View view) {
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			negativeListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public c a() {
			c dialog = new c(a.a);
			if (a.f != null)
				dialog.setTitle(a.f);
			if (message != null)
				dialog.setMessage(message);
			if (view != null)
				dialog.setView(view);
			if (positiveListener != null)
				dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), positiveListener);
			if (negativeListener != null)
				dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), negativeListener);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
