/*
 * Opens a URI from an Activity while a non-cancelable spinner dialog is shown, doing the work on
 * the WorkQueue background thread. The task first looks for a redirectUrl query parameter,
 * dispatches it through dispatchScheme and sends a GET to the original URI. Otherwise it follows
 * up to five server redirects for certain hosts, checks the scheme again, and finally starts an
 * ACTION_VIEW intent, with a chooser as the fallback. dispatchScheme either starts a messaging
 * intent or notifies FunNetworks on the UI thread. sendMessageIntent tries a chain of messaging
 * intents until one starts.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;

import org.apache.http.Header;
import org.springframework.util.Assert;

public class UriOpener {
	private static final String LOG_TAG = UriOpener.class.getName();

	/**
	 * How a URI was opened: as a plain link (NORMAL), or by one of the app's own schemes: a
	 * message to compose (O7MSG), the wardrobe (O7WARDROBE), another talking app's action
	 * (O7TALKINGAPP).
	 */
	public enum ActionOpenType {
		NORMAL, O7MSG, O7WARDROBE, O7TALKINGAPP
	}

	/**
	 * A request code of -1 makes startActivityForResult behave like a plain startActivity.
	 */
	public static ActionOpenType openUri(Activity activity, Uri uri) {
		return openUri(activity, uri, -1);
	}

	public static ActionOpenType openUri(Activity activity, Uri uri,
			int requestCode) {
		return openUriWithProgress(activity, uri, null, null, requestCode);
	}

	private static ActionOpenType openUriWithProgress(
			final Activity activity, final Uri uri,
			final OpenCallback fallbackCallback, final String messageText,
			final int requestCode) {
		// The dialog cannot be cancelled, so the user waits until the background task dismisses
		// it. A failure to show it is swallowed so the lookup still goes ahead.
		final Dialog dialog = new Dialog(activity);
		ProgressBar progress = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleLarge);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(progress);
		dialog.setCancelable(false);
		try {
			dialog.show();
		} catch (Exception e) {
			// ignored
		}
		// This runs on the WorkQueue thread, so the network calls inside stay off the UI thread.
		// Every exit path dismisses the dialog before returning or launching an activity.
		WorkQueue.getInstance().post(new Runnable(){
			@Override
			public final void run() {
				if (handleServerCallback(activity, uri, messageText,
						requestCode) != ActionOpenType.NORMAL) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// ignored
					}
					return;
				}

				Uri realUri = resolveRedirects(uri, 0);
				if (dispatchScheme(activity,realUri,messageText,requestCode) != ActionOpenType.NORMAL) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// ignored
					}
					return;
				}

				try {
					dialog.dismiss();
				} catch (Exception e) {
					// ignored
				}
				Intent i = new Intent(Intent.ACTION_VIEW, realUri);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				try {
					activity.startActivityForResult(i, requestCode);

				} catch (Exception e) {
					// If no activity takes the VIEW intent directly, a chooser is shown for the
					// same intent.
					activity.startActivityForResult(Intent.createChooser(i, null),
							requestCode);
				}
			}
		});

		// Returns NORMAL at once, before the background task has decided anything, so callers
		// never learn which path was taken.
		return ActionOpenType.NORMAL;
	}

	/**
	 * Because HttpHelper does not follow redirects, each GET returns the 3xx and its Location,
	 * which is then resolved in turn. Only the listed hosts are followed, and calls < 5 allows at
	 * most five fetches. A relative Location parses without a host, so the recursion stops there.
	 * A missing header or a failed request returns the current URI.
	 */
	private static Uri resolveRedirects(Uri uri, int calls) {
		if (uri.getHost() != null && (uri.getHost().equals("apps.publisher.example")
				|| uri.getHost().equals("apps2.publisher.example")
				|| uri.getHost().equals("be.publisher.example"))
				&& !uri.toString().contains("") && calls < 5) {
			try {
				@SuppressWarnings("deprecation")
				Header locationHeader = HttpHelper
						.executeGet(uri.toString()).getFirstHeader("Location");
				if (locationHeader != null) {
					Uri newUri = Uri.parse(locationHeader.getValue());

					return resolveRedirects(newUri, calls + 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return uri;

	}

	private static ActionOpenType handleServerCallback(Activity activity,
			Uri uri, String messageText, int requestCode) {
		{
			// Opaque URIs such as mailto: cannot be asked for query parameters, so they are
			// treated as having no redirectUrl.
			String redirectUrl = uri.isHierarchical() ? uri.getQueryParameter("redirectUrl") : null;

			ActionOpenType actionOpen = ActionOpenType.NORMAL;

			if (redirectUrl != null) {
				Uri redirectUri = Uri.parse(redirectUrl);
				// The redirect target is dispatched before the callback GET. Any exception from
				// that GET is swallowed, so the returned type depends only on the dispatch.
				actionOpen = dispatchScheme(activity,redirectUri,messageText,requestCode);

				String callbackUrl = uri.toString();
				try {
					HttpHelper.executeGet(callbackUrl);
				} catch (Exception e) {
					// these messages still count as a successful callback
					if (e.getMessage() != null
							&& (e.getMessage()
									.equals("Host name may not be null")
									|| e.getMessage().equals(
											"Scheme 'o7wardrobe' not registered.") || e
									.getMessage()
									.equals("Scheme 'o7talkingapp' not registered."))) {
					} else {
					}
				}
			}

			return actionOpen;
		}
	}

	/**
	 * A null scheme, or one that matches none of the custom schemes, yields NORMAL, which tells
	 * the caller to keep handling the URI itself.
	 */
	private static ActionOpenType dispatchScheme(final Activity activity,Uri redirectUri, String messageText, int requestCode){
		String scheme = redirectUri.getScheme();
		ActionOpenType actionOpen;
		if (scheme != null
				&& (scheme.equals("") || scheme
						.equals("") || scheme
						.equals(""))) {

		if (scheme.equals("")) {
			String smsBody = redirectUri.toString().replaceFirst(
					scheme + "://", "");
			Uri uri = null;

			sendMessageIntent(activity,Uri.decode(smsBody), uri, "vnd.android-dir/mms-sms",messageText,requestCode);
			actionOpen = ActionOpenType.O7MSG;
		}else{
			final String uriString = redirectUri.toString();
			actionOpen = ActionOpenType.NORMAL;
			if (scheme.equals("")) {
				// The callers run on the worker thread, so notifications are posted to the UI
				// thread. The URI string is captured in a final local for that reason.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						FunNetworks.notifyObserver(uriString);
					}
				});
				actionOpen = ActionOpenType.O7WARDROBE;
			} else if (scheme.equals("")) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						FunNetworks.notifyListener(uriString);
					}
				});
				actionOpen = ActionOpenType.O7TALKINGAPP;
			}
			} 
		} else {
			actionOpen = ActionOpenType.NORMAL;
		}
		return actionOpen;
	}


	/**
	 * Subject and body are percent-encoded with Uri.encode, so a space becomes %20 inside the
	 * mailto query.
	 */
	public static void sendEmail(Activity activity, final String emailAddress,
			final String subject, final String text, int requestCode) {
		String uriText = "mailto:" + emailAddress;
		uriText += "?subject=" + Uri.encode(subject);
		uriText += "&body=" + Uri.encode(text);
		Uri uri = Uri.parse(uriText);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		activity.startActivityForResult(intent, 9);
	}

	public static void shareMessage(Activity activity, final String smsBody, Uri internalImageUri, String mimeType,
			String shareDialogText, int requestCode) {
		sendMessageIntent(activity,smsBody, internalImageUri,mimeType,shareDialogText,7);
	}

	/**
	 * Tries each intent in turn, returning as soon as startActivityForResult does not throw, for
	 * example with ActivityNotFoundException. Only the last attempt sits outside a try, so its
	 * exceptions reach the caller. Spring's Assert rejects a null body with
	 * IllegalArgumentException.
	 */
	private static void sendMessageIntent(Activity activity, final String smsBody,
			final Uri internalImageUri, String mimeType,String messageText , int requestCode) {
		Assert.notNull(smsBody);
		try {
			// dedicated SEND_MSG action
			Intent intent = new Intent("android.intent.action.SEND_MSG");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setType(mimeType);
			intent.putExtra("sms_body", smsBody);
			if (internalImageUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, internalImageUri);
			}

			activity.startActivityForResult(intent, requestCode);

			return;
		} catch (Exception e) {
		}

		try {
			// stock MMS app
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setClassName("com.android.mms",
					"com.android.mms.ui.ComposeMessageActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setType(mimeType);
			intent.putExtra("sms_body", smsBody);
			if (internalImageUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, internalImageUri);
			}

			activity.startActivityForResult(intent, requestCode);

			return;
		} catch (Exception e) {
		}

		try {
			// Sony Ericsson conversations app
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setClassName("com.sonyericsson.conversations",
					"com.sonyericsson.conversations.ui.ConversationListActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setType(mimeType);
			// This target receives the text as EXTRA_TEXT instead of the sms_body extra.
			intent.putExtra(Intent.EXTRA_TEXT, smsBody);
			if (internalImageUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, internalImageUri);
			}

			activity.startActivityForResult(intent, requestCode);

			return;
		} catch (Exception e) {
		}

		try {
			// generic SEND / VIEW intent
			Intent intent = new Intent();
			// With an image the generic attempt sends it as a stream; without one it falls back to
			// a VIEW of the MIME type.
			if (internalImageUri != null) {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, internalImageUri);
			} else {
				intent.setAction(Intent.ACTION_VIEW);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setType(mimeType);
			intent.putExtra("sms_body", smsBody);
			activity.startActivityForResult(intent, requestCode);

			return;
		} catch (Exception e) {
		}

		// this is a fallback
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setType(mimeType);
		intent.putExtra("sms_body", smsBody);
		// Sets both text extras so that either kind of receiver finds the body, and messageText
		// becomes the chooser title.
		intent.putExtra(Intent.EXTRA_TEXT, smsBody);
		if (internalImageUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, internalImageUri);
		}

		activity.startActivityForResult(Intent.createChooser(intent, messageText), requestCode);
	}
}
