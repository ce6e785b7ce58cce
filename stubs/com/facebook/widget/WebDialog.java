// Stands for the Facebook SDK's WebDialog with its feed builder (plain stand-in). With no Facebook web
// dialogs here, showing the feed dialog ends it at once: the listener hears that nothing was posted.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private OnCompleteListener listener;

	WebDialog(Context context) {
		super(context);
	}

	@Override
	public void show() {
		super.show();
		dismiss();
		if (listener != null) {
			listener.onComplete(null, new FacebookException("No Facebook feed dialog available"));
		}
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private OnCompleteListener listener;

		/**
		 * The session and parameters are ignored, unlike the SDK builder, which puts them into the
		 * feed request.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(context);
			dialog.listener = listener;
			return dialog;
		}
	}
}
