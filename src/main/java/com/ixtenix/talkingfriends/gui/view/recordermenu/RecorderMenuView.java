/*
 * Runs the recorder's share menu. Loading inflates the menu into a container and builds one button
 * per share target. It also registers a back-handling game controller with mainProxy. Picking a
 * target sets currentState to a sub-page, hides the main menu and converts the recording. The
 * conversion listeners show progress in convertingMenu, publish the result as shareUri, run any
 * pendingShareAction, then load currentState or return to the main menu. handleBack unwinds these
 * layers in turn, and unloading drops every page and view reference, so most methods need the menu
 * loaded.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.ui.touch.TimedPressListener;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.share.YouTubeUploader;
import com.ixtenix.share.avi.AviConverter;
import com.ixtenix.share.avi.AviData;
import com.ixtenix.share.avi.ConversionListener;
import com.ixtenix.share.target.RingtoneSaver;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.BaseGameController;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.activity.AnimationPlayer;
import com.ixtenix.talkingfriends.events.EventListener;
import com.ixtenix.talkingfriends.gui.O7ImageButton;
import com.ixtenix.talkingfriends.gui.view.FacebookPublishHelper;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil.AgeCheckResult;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateView;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingTarget;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.util.AppUtils;
import com.ixtenix.util.MediaFileScanner;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Main controller and view for recorder sharing module.
 *
 */
public class RecorderMenuView extends RecorderMenuPage implements EventListener {

	/**
	 * Set once by the constructor; with isSmallScreen it picks the single buttonsLayout column or
	 * the two alternating left and right columns.
	 */
	private boolean tabletLayout = false;

	private ScrollView buttonsScrollView;
	private LinearLayout buttonsLayout;
	private LinearLayout buttonsLayoutLeft;
	private LinearLayout buttonsLayoutRight;
	/**
	 * Counts only buttons placed in the two-column layout; its parity picks the column, and
	 * populateButtons resets it.
	 */
	private int buttonCount;

	private View mainMenuView;
	/**
	 * Sub-page that onFinished loads after a conversion; null means the main menu. onFinished
	 * clears it when a pendingShareAction exists, so an external-app share returns to the main
	 * menu.
	 */
	RecorderMenuPage currentState;

	ProgressMenu convertingMenu;
	public AfterUploadMenu overlay;

	private GalleryMenu galleryState;
	EmailMenu emailState;
	YouTubeUploadView youtubeState;
	private FacebookUploadMenu facebookState;
	MmsMenu mmsState;
	RingtoneMenu audioState;

	private O7ImageButton galleryButton;
	private O7ImageButton ringtoneButton;

	private LinkedList<SharingTarget> sharingTargets;

	ConversionListener videoCreatorListener;
	ConversionListener audioCreatorListener;
	private AgeGateView ageGateView;

	/**
	 * Built once in isLoadable and reused for every external target; each share overwrites its
	 * text, stream and component extras.
	 */
	Intent shareIntent;
	/**
	 * Keeps the last converted file's uri across shares, so a conversion finishing with null data
	 * can still share the previous file.
	 */
	Uri shareUri;
	MediaFileScanner mediaScanner;
	/**
	 * Set only by external-app buttons. Every other share entry point clears it, so an older
	 * action never fires for their conversion.
	 */
	Runnable pendingShareAction;

	/**
	 * isLoadable calls its onPause, which registers it with mainProxy; isUnloadable calls its
	 * onResume, which removes it again.
	 */
	BaseGameController backCallback;

	protected MainProxy mainProxy;
	protected AlertDialog ringtoneDialog;
	protected AlertDialog convertDialog;
	PackageManager packageManager;
	/**
	 * Set when the play button starts the player; onEvent consumes it on the next -1 event instead
	 * of opening a dialog.
	 */
	boolean animationPlaying = false;

	private UiStateManager uiStateManager;

	public Activity activity;
	private int containerId;

	/**
	 * Only stores arguments; views, pages and the share intent are created later by isLoadable.
	 */
	public RecorderMenuView(Activity activity, int containerId, boolean tabletLayout) {
		this.activity = activity;
		this.containerId = containerId;
		this.tabletLayout = tabletLayout;
		mainProxy = TalkingFriendsApplication.getMainProxy();
		packageManager = activity.getPackageManager();
	}

	/**
	 * Builds the main-menu buttons in the key order of the map from SharingTarget.resolveTargets.
	 * It reads view, shareIntent and sharingTargets, so it only works after isLoadable has set
	 * them. A null ResolveInfo selects a built-in button by target name; a non-null one gives an
	 * external-activity button. An unmatched name, or MMS and ringtone off a phone, leaves button
	 * null, and addButton skips it.
	 */
	private void populateButtons() {
		final LinkedList<SharingTarget> sharingTargets = this.sharingTargets;

		// Reset so a rebuild through refreshButtons starts again in the left column.
		buttonCount = 0;
		O7ImageButton button;

		((ImageView) view.findViewById(AppResources.Id.recorderMenuButtonClose))
				.setOnTouchListener(new PressHighlighter() {
					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						handleBack();
					}
				});

		TextView playButton = (TextView) view.findViewById(AppResources.Id.recorderMenuButtonPlay);
		playButton.setText(playButton.getText().toString().toUpperCase());

		playButton.setOnTouchListener(new PressHighlighter() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// The engine is suspended before the player activity starts. The flag makes the
				// next -1 event be absorbed in onEvent.
				backCallback.suspendEngine();
				animationPlaying = true;
				activity.startActivity(new Intent(activity, AnimationPlayer.class));
			}
		});

		// True for every age result except NOT_OLD_ENOUGH; when false, the filter below keeps only
		// the GALLERY and RINGTONE targets.
		boolean ageGateEnabled = AgeGateUtil.getAgeCheckResult(mainProxy) != AgeCheckResult.NOT_OLD_ENOUGH;	

        LinkedHashMap<Pair<String,String>,ResolveInfo> map = SharingTarget.resolveTargets(
        		sharingTargets,
                packageManager.queryIntentActivities(shareIntent, 0)
        );

        for(final Pair<String, String> targetKey : map.keySet()) {
        	final String targetName = targetKey.first;

        	// Names compare case-insensitively, so "gallery" and "GALLERY" both pass.
        	if (!ageGateEnabled && !targetName.equalsIgnoreCase("GALLERY") &&
        			!targetName.equalsIgnoreCase("RINGTONE")) {
        		continue;
        	}

        	final ResolveInfo resolveInfo = map.get(targetKey);
        	button = null;
        	// Built-in targets; each choice below sets currentState itself or through its share
        	// method before converting.
        	if(resolveInfo == null) {
        		if(targetName.equalsIgnoreCase("GALLERY")) {
        			button = galleryButton = createButton(
        					AppResources.String.recorder_menu_button_gallery, 
        					AppResources.Drawable.recorder_menu_button_icon_gallery, 
        					new PressHighlighter() {
        						@Override
        						public void onRelease(View v, MotionEvent event) {
        							super.onRelease(v, event);
        							openGallery();
        						}
        					});
        		}
        		else if(targetName.equalsIgnoreCase("FB")) {
        			button = createButton(
        					AppResources.String.recorder_menu_button_facebook, 
        					AppResources.Drawable.recorder_menu_button_icon_facebook, 
        					new PressHighlighter() {
        						@Override
        						public void onRelease(View v, MotionEvent event) {
        							super.onRelease(v, event);
        							if (isShareAllowed(targetName)) {
        								shareToFacebook();
        							}
        						}
        					});
        		}
        		else if(targetName.equalsIgnoreCase("YT")) {
        			button = createButton(
        					AppResources.String.recorder_menu_button_youtube, 
        					AppResources.Drawable.recorder_menu_button_icon_youtube, 
        					new PressHighlighter() {
        						@Override
        						public void onRelease(View v, MotionEvent event) {
        							super.onRelease(v, event);
        							if (isShareAllowed(targetName)) {
        								shareToYoutube();
        							}
        						}
        					});
        		}
        		else if(targetName.equalsIgnoreCase("MMS")) {
            		// Off a phone the MMS button is not created, because button stays null.
            		if (ThreadUtil.isPhone(activity)) {
	        			button = createButton(
	        					AppResources.String.recorder_menu_button_mms, 
	        					AppResources.Drawable.recorder_menu_button_icon_mms, 
	        					new PressHighlighter() {
	        						@Override
	        						public void onRelease(View v, MotionEvent event) {
	        							super.onRelease(v, event);
	        							if (isShareAllowed(targetName)) {
	        								// Clearing the pending action keeps currentState as
	        								// mmsState through onFinished, so the MMS page loads
	        								// after conversion. shareVideo converts with the file
	        								// cache and image mode on.
	        								pendingShareAction = null;
	        								if(!AppUtils.isSdCardMounted()) {
	        									AppUtils.showSdCardMissingToast(activity);
	        								}
	        								else {
	        									FlurryHelper.logEvent("ShareMenuClicked", "video", "mms");
	        					        		currentState = mmsState;
	        					        		shareVideo(true, true, null);
	        								}
	        							}
	        						}
	        					});
            		}
        		}
        		else if (targetName.equalsIgnoreCase("RINGTONE")) {
            		if (ThreadUtil.isPhone(activity)) {
            			button = ringtoneButton = createButton(
    		        			AppResources.String.recorder_menu_button_ringtone, 
    		        			AppResources.Drawable.recorder_menu_button_icon_ringtone, 
    		        			new TimedPressListener(3000L) {
    		        				@Override
    		        				public void onTap() {
    		        					AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
    		        					builder.setMessage(
    		        							String.format(
    		        									activity.getString(AppResources.String.recorder_menu_audio_set_as_ringtone_hold_button),
    		        									3L
    		        							));
    		        					builder.setNeutralButton(
    		        							AppResources.String.ok, 
    		        							new DialogInterface.OnClickListener() {
    		        								@Override
    		        								public void onClick(
    		        										DialogInterface di, 
    		        										int which) {
    		        									// Both the OK and cancel paths clear ringtoneDialog,
    		        									// so a later cancelRingtoneDialog finds nothing to
    		        									// cancel.
    		        									ringtoneDialog = null;
    		        									di.dismiss();
    		        								}});
    		        					builder.setOnCancelListener(
    		        							new DialogInterface.OnCancelListener() {
    		        								@Override
    		        								public void onCancel(
    		        										DialogInterface dialog) {
    		        									ringtoneDialog = null;
    		        								}});
    		        					ringtoneDialog = builder.show();
    		        				}
    		        				@Override
    		        				public void onHold() {
    		        					shareAsRingtone();
    		        				}
    		        			});
            		}
            	}
        	}
        	else {
        		// Zero ids make createButton skip text and icon; the external activity's label and
        		// icon are set after the listener.
        		button = createButton(0, 0, new PressHighlighter() {
        			@Override
        			public void onRelease(View v, MotionEvent event) {
        				super.onRelease(v, event);
        				if(!AppUtils.isSdCardMounted()) {
    						AppUtils.showSdCardMissingToast(activity);
    					}
        				else {
        					FlurryHelper.logEvent("ShareMenuClicked", "video", resolveInfo.activityInfo.packageName);
        					final String promoText = GridLoader.getPromoText(activity, "video", targetName);
    						// The action needs shareUri, which exists only after conversion. It is
    						// stored, and onFinished or the media scanner callback runs it once
    						// and clears it.
    						pendingShareAction =  new Runnable() {
	    						@Override
								public void run() {
	 	        					// Mail targets get the promo text as rendered HTML and a file
	 	        					// uri resolved from a content uri. All other targets get
	 	        					// plain text and shareUri as it is.
	 	        					shareIntent.putExtra(Intent.EXTRA_TEXT, targetName.equals("MAIL") || targetName.equals("GMAIL")? 
	    								Html.fromHtml(promoText) : promoText);
	 	        					// The same promo text also goes out as sms_body; unlike
	 	        					// EXTRA_TEXT it is never rendered as HTML.
	 	        					shareIntent.putExtra("sms_body", promoText);
	 	        					// Pins the shared intent to this activity; the next external
	 	        					// share overwrites the component.
	 	        					shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
	 	        					// Example: for GMAIL with a content uri, the DATA column path
	 	        					// becomes a file uri; for any other target, or a file uri,
	 	        					// shareUri goes unchanged.
	 	        					shareIntent.putExtra(
	 	        							Intent.EXTRA_STREAM, 
	 	        							(targetName.equals("MAIL") || targetName.equals("GMAIL")) && "content".equals(shareUri.getScheme()) ?
	 	        									Uri.fromFile(
	 	        											new File(RecorderMenuView.getPathFromUri(
	 	        													mainProxy,  
	 	        													shareUri))) :
	 	        									shareUri);
	 	        					activity.startActivity(shareIntent);
    							}	
    						};
    						if (isShareAllowed(targetName)) {
    							// An external target named MMS converts in image mode, like the
    							// built-in MMS button.
    							if (targetName.equalsIgnoreCase("MMS")) {
    								shareVideo(true, true, resolveInfo);
    							} else {
    								shareVideo(true, false , resolveInfo);
    							}
    						}
        				}
        			}
        		});
        		button.setTextAndDrawable(
        				resolveInfo.loadLabel(packageManager), 
        				resolveInfo.loadIcon(packageManager)
        		);
        	}
        	// Null buttons are ignored by addButton.
        	addButton(button);
        }
	}

	/**
	 * Example: tablet layout on a large screen, buttons 0, 1, 2 go left, right, left. Otherwise
	 * every button goes to buttonsLayout, and buttonCount stays unchanged.
	 */
	private void addButton(View view) {
		if (view != null) {
			if (!tabletLayout) {
				buttonsLayout.addView(view);
			} else if (isSmallScreen()) {
				buttonsLayout.addView(view);
			} else {
				// Tablet layout alternates buttons between the two columns
				if (buttonCount % 2 == 0) {
					buttonsLayoutLeft.addView(view);
				} else {
					buttonsLayoutRight.addView(view);
				}
				buttonCount++;
			}
		}
	}

	/**
	 * Ids of zero or below skip the label or icon. The icon gets the bounds that ThreadUtil
	 * derives from the button background, so it scales with the button. The button is returned
	 * unattached.
	 */
	public final O7ImageButton createButton(int labelResId, int drawableResId, PressHighlighter pressHighlighter) {
		O7ImageButton button = (O7ImageButton) View.inflate(activity, AppResources.Layout.o7_image_button, null);
        if(labelResId > 0) {
        	button.setText(labelResId);
        }
        if(drawableResId > 0) {
        	Drawable drawable = button.getResources().getDrawable(drawableResId);
        	drawable.setBounds(ThreadUtil.getDrawableBounds(button.getBackground()));
        	button.setCompoundDrawables(drawable, null, null, null);
        }
        button.setOnTouchListener(pressHighlighter);
		return button;
	}
	
	/**
	 * Any Throwable from cancel is swallowed and the reference is cleared anyway, so repeated
	 * calls do nothing.
	 */
	public final void cancelRingtoneDialog() {
		if(ringtoneDialog != null) {
			try {
				ringtoneDialog.cancel();
			}
			catch (Throwable t) {
			}
			ringtoneDialog = null;
		}
	}
	
	public final void cancelConvertDialog() {
		if(convertDialog != null) {
			try {
				convertDialog.cancel();
			}
			catch (Throwable t) {
			}
			convertDialog = null;
		}
	}

	/**
	 * Clears the pending action so onFinished keeps galleryState and loads it; converts with the
	 * file cache and without image mode.
	 */
	public final void openGallery() {
		pendingShareAction = null;
		if(!AppUtils.isSdCardMounted()) {
			AppUtils.showSdCardMissingToast(activity);
		}
		else {
			FlurryHelper.logEvent("ShareMenuClicked", "video", "library");
			currentState = galleryState;
			shareVideo(true, false, null);
		}
	}

	/**
	 * Asks for confirmation before a sound-only conversion. Every exit path (OK, cancel button,
	 * dialog cancel) calls recorder.onDialogClosed to pair the onDialogShown made after show, and
	 * clears convertDialog.
	 */
	public final void shareAsRingtone() {
		pendingShareAction = null;
		if(!AppUtils.isSdCardMounted()) {
			AppUtils.showSdCardMissingToast(activity);
		}
		else {
			FlurryHelper.logEvent("ShareMenuClicked", "video", "ringtone");
			AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(AppResources.String.recorder_menu_audio_set_as_ringtone_question));
			builder.setPositiveButton(AppResources.String.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					convertDialog = null;
					Engine.getInstance().recorder.onDialogClosed(); 
					// Created once and reused for later ringtone conversions.
					if(audioCreatorListener == null) {
						audioCreatorListener = new AudioCreatorListener();
					}
					currentState = audioState;
					convertingMenu.setProgressLabel(
							AppResources.String.recorder_menu_converting_audio);
					convertingMenu.setIcon(currentState.getIconResId());
					hideMainMenu();
					// Unlike shareVideo, the progress page is loaded here, because
					// AudioCreatorListener has no onStart.
					convertingMenu.load();
					// soundOnly must be set before session.start so the session sees it.
					Engine.getInstance().recorder.session.soundOnly = true;
					// When start returns false no conversion runs, and onFinished gets the
					// recorder's current output info directly.
					if (Engine.getInstance().recorder.session.start()) {
						AviConverter.start(audioCreatorListener);
					} else {
						audioCreatorListener.onFinished(
								Engine.getInstance().recorder.getOutputInfo());
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(AppResources.String.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					convertDialog = null;
					Engine.getInstance().recorder.onDialogClosed();
					dialog.dismiss();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					convertDialog = null;
					Engine.getInstance().recorder.onDialogClosed();
				}
			});
			convertDialog = builder.show();
			Engine.getInstance().recorder.onDialogShown(activity);
		}
	}
	
	/**
	 * Closes the topmost layer and returns true only when the menu is not shown. Each branch that
	 * handles the press clears unhandled, so a handled press returns false.
	 */
	public final boolean handleBack() {
		if(!loaded) {
			return true;
		}
        boolean unhandled = true;
        // The converter is cancelled unless the current page is a YouTube or Facebook page whose
        // upload is still running.
        if (
                (currentState == null) ||
                (!(currentState instanceof YouTubeUploadView) && !(currentState instanceof FacebookUploadMenu)) ||
                (currentState instanceof YouTubeUploadView && !youtubeState.isUploading()) ||
                (currentState instanceof FacebookUploadMenu && !facebookState.isUploading())
                )
            {
        	AviConverter.cancel();
            }
		// Progress page shown: a running upload is cancelled and its page reloaded; otherwise the
		// progress page closes and the main menu returns.
		if (convertingMenu.loaded) {
			if (currentState != null) {
                if (
                        (currentState instanceof YouTubeUploadView && youtubeState.isUploading()) ||
                        (currentState instanceof FacebookUploadMenu && facebookState.isUploading())
                        )
                    {
                        unhandled = false;
			            if (currentState  instanceof YouTubeUploadView) {
				            YouTubeUploader.cancel();
			            } else {
				            FacebookUploadMenu.cancelUpload();
			            }
	                    convertingMenu.unload();
			            if (currentState instanceof YouTubeUploadView) {
	                        youtubeState.load();
			            } else {
				            facebookState.load();
			            }
                    }
			}
			if (unhandled) {
                convertingMenu.unload();
                showMainMenu();
                unhandled = false;
            }
		} else {
			// With a sub-page loaded it is closed after hiding the keyboard; with none loaded the
			// press unloads the whole menu.
			if(currentState != null && currentState.loaded) {
                unhandled = false;
				ThreadUtil.hideSoftKeyboard(activity, getView());
				currentState.unload();
				// A non-null subscribeChannelId closes the whole recorder menu instead of going back
				// to the main menu.
				if (youtubeState.subscribeChannelId == null) {
					showMainMenu();
				} else if (loaded) {
					unload();
				}
			} else if (loaded) {
                unhandled = false;
				unload();
			}
		}
		return unhandled;
	}

	/**
	 * Clears the pending action so onFinished loads facebookState; converts without the file cache
	 * or image mode.
	 */
	public final void shareToFacebook() {
		pendingShareAction = null;
		// createDialog(-9) opens the no-internet dialog when offline. Sharing continues only when
		// it opened nothing and returned null.
		boolean online = mainProxy.createDialog(-9, null) == null; 
		if(online) { 
			FlurryHelper.logEvent("ShareMenuClicked", "video", "facebook");
			currentState = facebookState;
			shareVideo(false, false, null);
		}
	}

	public final void shareToYoutube() {
		pendingShareAction = null;
		// Same offline check as shareToFacebook; nothing starts while the dialog is open.
		boolean online = mainProxy.createDialog(-9, null) == null; 
		if(online) { 
			FlurryHelper.logEvent("ShareMenuClicked", "video", "youtube");
			currentState = youtubeState;
			shareVideo(false, false, null);
		}
	}

	/**
	 * hidden sets useFileCache and goes to the converter, and mms sets imageMode; all session
	 * flags are set before start. With a null target the icon comes from currentState, so callers
	 * must set currentState first. The progress page itself is loaded by
	 * AviCreatorListener.onStart.
	 */
	public final void shareVideo(boolean hidden, boolean mms,  ResolveInfo target) {
    	if(videoCreatorListener == null) {
	    	videoCreatorListener = new AviCreatorListener(); 
    	}
    	convertingMenu.setProgressLabel(
    			AppResources.String.recorder_menu_converting_video);
    	if(target != null) {
    		convertingMenu.progressIcon.setImageDrawable(target.loadIcon(packageManager));
    	}
    	else {
        	convertingMenu.setIcon(currentState.getIconResId());
    	}
		hideMainMenu();
		Engine.getInstance().recorder.session.imageMode = mms;
		Engine.getInstance().recorder.session.soundOnly = false;
		Engine.getInstance().recorder.session.useFileCache = hidden;
		if (Engine.getInstance().recorder.session.start()) {
			AviConverter.start(hidden, videoCreatorListener, mms);
		} else {
			videoCreatorListener.onFinished(
					Engine.getInstance().recorder.getOutputInfo());
		}
	}

	/**
	 * GALLERY and RINGTONE always pass. NOT_OLD_ENOUGH blocks. ASK_FOR_AGE, or DONT_ASK_FOR_AGE in
	 * debug mode, opens the age gate and returns false, so the share does not continue on its own.
	 * Any other result returns true.
	 */
	private boolean isShareAllowed(String targetName) {
        if (targetName.equalsIgnoreCase("GALLERY") || targetName.equalsIgnoreCase("RINGTONE")) {
        	return true;
        }
        AgeCheckResult ageCheckResult = AgeGateUtil.getAgeCheckResult(mainProxy);
		switch (ageCheckResult) {
		case NOT_OLD_ENOUGH: {
			return false;
		}
		case ASK_FOR_AGE:
		case DONT_ASK_FOR_AGE:
			if(ageCheckResult == AgeCheckResult.ASK_FOR_AGE || mainProxy.isInDebugMode()) {
				AgeGateDialog ageGateDialog = new AgeGateDialog(activity);
				ageGateDialog.resultListener = new AgeGateDialog.ResultListener() {
					@Override
					public void onResult(
							AgeCheckResult result,
							AgeGateDialog ageGateDialog) {
						// A NOT_OLD_ENOUGH answer keeps the dialog open on its not-available
						// panel, and rebuilds the menu so only gallery and ringtone buttons
						// remain. Any other answer just dismisses it.
						switch (result) {
						case NOT_OLD_ENOUGH: {
							AgeGateView view = ageGateDialog.view; 
							view.ageScreen.setVisibility(View.GONE);
							view.notAvailableText
									.setText(AppResources.String.sharing_not_available_video);
							view.notAvailableView.setVisibility(View.VISIBLE);
							if(view.ringtoneEnabled) {
								view.ringtoneButton.setVisibility(View.VISIBLE);
							}
							refreshButtons();
							break;
						}
						default: {
							ageGateDialog.dismiss();
							break;
						}
						}
					}
				};
				ageGateDialog.actionListener = new AgeGateDialog.ActionListener() {
                    @Override
					public void onAction(AgeGateAction action,
							AgeGateDialog ageGateDialog) {
						// Gallery and ringtone actions start their flows; every action, handled or
						// not, dismisses the dialog.
						switch (action) {
						case BUTTON_GALLERY: {
							openGallery();
							break;
						}
						case BUTTON_RINGTONE: {
							shareAsRingtone();
							
							break;
						}
						default: {
							break;
						}
						}
						ageGateDialog.dismiss();
					}
				};
				ageGateDialog.show();
				return false;
			}
		}
		return true;
	}

	@Override
	protected final boolean isLoadable() {
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		if(container.getChildCount() > 0) {
			return false;
		}
		uiStateManager = new UiStateManager();
		ViewGroup parentView = (ViewGroup) activity.findViewById(containerId);
		view = activity.getLayoutInflater().inflate(AppResources.Layout.recorder_menu, parentView);
		mainMenuView = view.findViewById(AppResources.Id.recorderMenuMainMenu);
		buttonsScrollView = (ScrollView) view.findViewById(AppResources.Id.recorderMenuButtonsScrollView);
		// These three layouts are looked up on the whole activity rather than on view.
		buttonsLayout = (LinearLayout) activity.findViewById(AppResources.Id.recorderMenuButtonsLinearLayout);
		buttonsLayoutLeft = (LinearLayout) activity.findViewById(AppResources.Id.recorderMenuButtonsLinearLayoutLeft);
		buttonsLayoutRight = (LinearLayout) activity.findViewById(AppResources.Id.recorderMenuButtonsLinearLayoutRight);

		// Two-column mode turns the outer layout horizontal and shows both column layouts.
		if (tabletLayout && !isSmallScreen()) {
			buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonsLayoutLeft.setVisibility(View.VISIBLE);
			buttonsLayoutRight.setVisibility(View.VISIBLE);
		}
		
		convertingMenu = new ProgressMenu(this);
		galleryState = new GalleryMenu(this);
		emailState = new EmailMenu(this);
		youtubeState = new YouTubeUploadView(this);
		facebookState = new FacebookUploadMenu(this);
		mmsState = new MmsMenu(this);
		audioState = new RingtoneMenu(this);

        sharingTargets = SharingTarget.loadVideoShareTargets(activity.getSharedPreferences("prefs", 0));

        // When the scan yields a uri, it becomes shareUri and the stream extra, and a waiting
        // share action runs once.
        mediaScanner = new MediaFileScanner(activity, null) {
        	@Override
        	public void onScanCompleted(String path, Uri uri) {
        		super.onScanCompleted(path, uri);
        		shareUri = uri;
        		if(shareIntent != null) {
        			shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        			if(pendingShareAction != null) {
        				pendingShareAction.run();
        				pendingShareAction = null;
        			}
        		}
        	}
        };

		String mailSubject = GridLoader.getPromoText(activity, "video", "MAILSUBJECT");
		String promoText = GridLoader.getPromoText(activity, "video", "default");

		// Defaults before any button is pressed; the video/mp4 type decides which activities
		// queryIntentActivities finds.
		this.shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		shareIntent.putExtra(Intent.EXTRA_TITLE, promoText);
		shareIntent.putExtra(Intent.EXTRA_TEXT, promoText);
		shareIntent.putExtra("sms_body", promoText);
        shareIntent.setType("video/mp4");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        populateButtons();

		// isPausable hides the keyboard, marks a pending resume, and returns false.
		backCallback = new BaseGameController() {
			@Override
            public final boolean isPausable() {
		        ThreadUtil.hideSoftKeyboard(activity, RecorderMenuView.this.getView());
				MainProxy.isLegacy();
				this.resumePending = true;
				return false;
			}

			@Override
            public final boolean isResumable() {
		        cancelRingtoneDialog();
		        cancelConvertDialog();
		        // active makes the body run once per pause cycle; onPause clears it again.
		        if(this.active) {
                    return false;
                }
		        this.active = true;
		        // An open progress page is closed through handleBack, and an open YouTube page is
		        // closed with its alert. A set subscribeChannelId closes the whole menu.
		        if(convertingMenu.loaded) {
		        	handleBack();
		        }
		        if(youtubeState.loaded) {
		        	youtubeState.unload();
		        	showMainMenu();
		        	if(youtubeState.alertDialog != null && youtubeState.alertDialog.isShowing()) {
			        	youtubeState.alertDialog.dismiss();
		        	}
		        	if(youtubeState.subscribeChannelId != null) {
		        		RecorderMenuView.this.unload();
		        	}
		        }
                return true;
			}

			@Override
			public void onPause() {
				super.onPause();
				RecorderMenuView.this.mainProxy.addCallback(RecorderMenuView.this.backCallback);
				this.resumePending = false;
				this.active = false;
			}

			@Override
			public void onResume() {
				super.onResume();
				MainProxy.isLegacy();
				if(this.resumePending) {
					RecorderMenuView.this.mainProxy.softResume();
				}
				else {
					RecorderMenuView.this.mainProxy.softResume();
				}
				RecorderMenuView.this.mainProxy.removeCallback(this);
			}

			@Override
			public boolean isDialogAllowed(int type) {
		        if(type == 7) {
		        	mmsState.unload();
		        	showMainMenu();
		        }
		        else if(type == 1) {
		        	emailState.unload();
		        	showMainMenu();
		        }
	            return false;
			}

			@Override
			public boolean onBackPressed() {
		        return handleBack();
			}
		};
		// Unloads any page still recorded in currentState before the main menu shows.
		if(currentState != null) { 
			currentState.unload();
		}
		showMainMenu();
		view.setVisibility(View.VISIBLE);
		container.setVisibility(View.VISIBLE);
		// Registers backCallback and soft-pauses mainProxy. The -1 and -700 listeners added here
		// are removed in isUnloadable.
		backCallback.onPause();
		mainProxy.softPause();
		MainProxy.stubAd();
		mainProxy.sessionBus.addListener(-1, this);
		mainProxy.sessionBus.addListener(-700, this);
        return true;
	}

	@Override
	public boolean isUnloadable() {
		view.setVisibility(View.GONE);
		AviConverter.cancel();
        ThreadUtil.hideSoftKeyboard(activity, getView());
		backCallback.onResume();
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		view.setOnTouchListener(null);
		container.setOnTouchListener(null);
		view.findViewById(AppResources.Id.recorderMenuButtonClose).setOnTouchListener(null);
		view.findViewById(AppResources.Id.recorderMenuButtonPlay).setOnTouchListener(null);
		container.setVisibility(View.GONE);
		if(container.getChildCount() > 0) {
		    container.removeAllViews();
		}
		view = null;
		mainMenuView = null;
		buttonsScrollView = null;
		buttonsLayout = null;
		buttonsLayoutLeft = null;
		buttonsLayoutRight = null;
		convertingMenu = null;
		galleryState = null;
		emailState = null;
		youtubeState = null;
		facebookState = null;
        mmsState = null;
        audioState = null;
		galleryButton = null;
		if(ringtoneButton != null) {
			ringtoneButton.setOnTouchListener(null);
			ringtoneButton = null;
		}
		currentState = null;
		ageGateView = null;
		mediaScanner = null;
		pendingShareAction = null;
        backCallback = null;
		mainProxy.sessionBus.removeListener(-1, this);
		mainProxy.sessionBus.removeListener(-700, this);
        return true;
	}

	/**
	 * Scrolls the button list back to the top each time the main menu reappears.
	 */
	public final void showMainMenu() {
		buttonsScrollView.scrollTo(0, 0);
		mainMenuView.setVisibility(View.VISIBLE);
		mainMenuView.requestLayout();
	}

	public final void hideMainMenu() {
		mainMenuView.setVisibility(View.GONE);
	}
	
	public final void refreshButtons() {
		// In the two-column tablet layout buttonsLayout holds the columns and is not emptied. Only
		// the column layouts are cleared before the buttons are rebuilt.
		if(buttonsLayout != null && (!tabletLayout || isSmallScreen())) {
			buttonsLayout.removeAllViews();
		}
		if (buttonsLayoutLeft != null) {
			buttonsLayoutLeft.removeAllViews();
		}
		if(buttonsLayoutRight != null) {
			buttonsLayoutRight.removeAllViews();
		}
		populateButtons();
	}

	public final MainProxy getMainProxy() {
		return mainProxy;
	}

	/**
	 * The recorder calls this on the UI thread when a recording has ended: the share menu opens.
	 */
	public final void onRecordingStop() {
		load();
	}

	/**
	 * A -1 event opens dialog -26 unless it follows the animation player, or a loaded Facebook
	 * page is current. Facebook session changes are then forwarded. On the Facebook page a ready
	 * session reruns onFinished with the recorder's output, and on AfterUploadMenu it shares
	 * directly.
	 */
	@Override
	public final void onEvent(int eventId, Object eventData) {
		if (eventId == -1) {
			if(!animationPlaying) {
                if(currentState == null || !(currentState instanceof FacebookUploadMenu) || !currentState.loaded) {
                    mainProxy.createDialog(-26, null);
                }
			}
			else {
				animationPlaying = false;
			}
		}
		if(currentState != null && currentState instanceof FacebookUploadMenu) {
    		FacebookPublishHelper.onSessionStateChanged(
    				eventId,
    				eventData,
    				new FacebookPublishHelper.LoginCallback() {
						@Override
						public void onSessionReady() {
							hideMainMenu();
			            	videoCreatorListener.onFinished(Engine.getInstance().recorder.getOutputInfo());
						}
					}
			);
		}
		if(currentState != null && currentState instanceof AfterUploadMenu) {
    		FacebookPublishHelper.onSessionStateChanged(
    				eventId,
    				eventData,
    				new FacebookPublishHelper.LoginCallback() {
						@Override
						public void onSessionReady() {
    						((AfterUploadMenu) currentState).shareOnFacebook();
						}
					}
			);
		}
	}

	/**
	 * && binds tighter than ||: small screens qualify, and normal screens only with density at
	 * most 1.5. Example: normal at 2.0 gives false; large always gives false.
	 */
	private boolean isSmallScreen() {
		return (activity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_SMALL
				|| (activity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_NORMAL
				&& activity.getResources().getDisplayMetrics().density <= 1.5;
	}

	/**
	 * Reads the MediaStore DATA column from the first row of the query; the cursor is closed in
	 * finally on every path.
	 */
	public static String getPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj,
					null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * One instance serves every video share; shareVideo creates it lazily and it lives until
	 * unload nulls the pages.
	 */
	private final class AviCreatorListener extends ConversionListener {

		@Override
		public final void onStart() {
			if (convertingMenu != null) {
				convertingMenu.load();
			}
		}

		@Override
		public final void onProgress(double progress) {
			if (convertingMenu != null) {
				convertingMenu.setPercentage(progress);
			}
		}

		/**
		 * Stores the result, then gets a uri for it. Files under external storage go through the
		 * media scanner, which runs pendingShareAction once the content uri arrives. Other files
		 * get a file uri directly, and pendingShareAction runs at once. With null data, the
		 * previous shareUri is reused.
		 */
		@Override
		public final void onFinished(AviData data) {
			TalkingFriendsApplication.getRecordingHolder().setRecording(data);
			if (pendingShareAction != null && currentState != null) {
				currentState.unload();
				currentState = null;
			}
			if (data != null) {
				String path = data.file;
				// Files on external storage go through the media scanner to get a content uri
				if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					mediaScanner.setFile(new File(path));
					mediaScanner.startScan();
				} else {
					shareUri = Uri.fromFile(new File(path));
					if (shareIntent != null) {
						shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
						if (pendingShareAction != null) {
							pendingShareAction.run();
							pendingShareAction = null;
						}
					}
				}
			} else if (pendingShareAction != null && shareIntent != null && shareUri != null) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
				pendingShareAction.run();
				pendingShareAction = null;
			}
			convertingMenu.unload();
			if (currentState == null || !currentState.load()) {
				showMainMenu();
			}
		}

		@Override
		public final void onCancel() {
			Engine.getInstance().recorder.session.stop();
		}

		@Override
		public final void onError(Throwable error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(AppResources.String.recorder_menu_converting_video_failed_title));
			builder.setMessage(activity.getString(AppResources.String.recorder_menu_converting_video_failed_text));
			builder.setPositiveButton(activity.getString(AppResources.String.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					convertingMenu.unload();
					if (currentState != null) {
						currentState.unload();
					}
					showMainMenu();
					dialog.dismiss();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					convertingMenu.unload();
					if (currentState != null) {
						currentState.unload();
					}
					showMainMenu();
				}
			});
			builder.show();
		}
	}

	/**
	 * Saves the converted sound as a ringtone and then shows the ringtone page.
	 */
	private final class AudioCreatorListener extends ConversionListener {

		@Override
		public final void onProgress(double progress) {
			convertingMenu.setPercentage(progress);
		}

		@Override
		public final void onFinished(AviData data) {
			TalkingFriendsApplication.getRecordingHolder().setRecording(data);
			// A failing save is reported through onError, which keeps the progress page until its
			// dialog closes; the ringtone page is then skipped.
			try {
				RingtoneSaver.getInstance();
				RingtoneSaver.saveRingtone(activity);
			} catch (Exception e) {
				onError(e);
				return;
			}
			convertingMenu.unload();
			audioState.load();
		}

		@Override
		public final void onError(Throwable error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(AppResources.String.recorder_menu_converting_audio_failed_title));
			builder.setMessage(activity.getString(AppResources.String.recorder_menu_converting_audio_failed_text));
			builder.setNeutralButton(activity.getString(AppResources.String.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					convertingMenu.unload();
					showMainMenu();
					dialog.dismiss();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					convertingMenu.unload();
					showMainMenu();
				}
			});
			builder.show();
		}

		@Override
		public final void onCancel() {
			Engine.getInstance().recorder.session.stop();
		}
	}

}
