/*
 * The first page of the info overlay: a set of buttons plus clickable link texts. onFinishInflate
 * finds the children and leaves the buttons disabled. bind then attaches a UiStateManager, sizes
 * the buttons, installs listeners that fire InfoWebActions, loads the child-mode flag and enables
 * the buttons. The buttons that open pages go through dispatchAction, which attaches a title and
 * URL pair. The controller pushes URLs through the setters, which show a button only for a
 * non-empty URL.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.gui.Switch;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class InfoWebMainView extends LinearLayout {

	/**
	 * Package-visible so the controller can unhook and clear them on hide.
	 */
	View childModeButton;
	Switch childModeSwitch;
	View moreSettingsButton;
	View urlShopButton;
	View urlWebsiteButton;
	View howToPlayButton;
	View achievementsButton;
	
	/**
	 * Set by bind; null in the layout editor preview.
	 */
	private UiStateManager stateManager;
	/**
	 * A null or empty value hides the matching button.
	 */
	private String urlShop;
	private String urlWebsite;
	/**
	 * Name of the preferences file that loadChildMode reads.
	 */
	private String preferencesName;
    private View noAdsButton;
    private TextView linkView;
	private TextView privacyLinkView;
	
	public InfoWebMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InfoWebMainView(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		childModeButton = findViewById(AppResources.Id.infoWebButtonChildMode);
		childModeSwitch = (Switch) findViewById(AppResources.Id.infoWebButtonChildModeSwitch);
		moreSettingsButton = findViewById(AppResources.Id.infoWebButtonMoreSettings);
		urlShopButton = findViewById(AppResources.Id.infoWebButtonUrlShop);
		urlWebsiteButton = findViewById(AppResources.Id.infoWebButtonUrlWebsite);
		howToPlayButton = findViewById(AppResources.Id.infoWebButtonHowToPlay);
		achievementsButton = findViewById(AppResources.Id.infoWebButtonAchievements);
        noAdsButton = findViewById(AppResources.Id.infoWebButtonNoAds);
		
		linkView = (TextView) findViewById(AppResources.Id.infoWebLinkLink);
        privacyLinkView = (TextView) findViewById(AppResources.Id.infoWebLinkPrivacyPolicyAndEULA);
		
		// The no-ads button starts hidden, and the controller shows it when needed.
		setNoAdsVisible(false);
		
		// At runtime the buttons stay disabled until bind enables them; in the editor preview the
		// achievements button is hidden instead.
		if(!isInEditMode()) {
			disableButtons();
			
			if(linkView != null) {
				// LinkMovementMethod makes the links inside these texts clickable.
				linkView.setMovementMethod(LinkMovementMethod.getInstance());
			}
			
			if(privacyLinkView != null) {
				privacyLinkView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		} else {
			achievementsButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Must run after inflation. An isNotXlarge of false means an extra-large layout, and
	 * InfoWebView passes false in edit mode.
	 */
	public final void bind(UiStateManager stateManager, String preferencesName, boolean isNotXlarge) {
		this.stateManager = stateManager;
		this.preferencesName = preferencesName;
		
		// Size each button to its background's intrinsic width
		childModeButton.getLayoutParams().width = childModeButton.getBackground().getIntrinsicWidth();
		moreSettingsButton.getLayoutParams().width = moreSettingsButton.getBackground().getIntrinsicWidth();
		urlShopButton.getLayoutParams().width = urlShopButton.getBackground().getIntrinsicWidth();
		urlWebsiteButton.getLayoutParams().width = urlWebsiteButton.getBackground().getIntrinsicWidth();
		howToPlayButton.getLayoutParams().width = howToPlayButton.getBackground().getIntrinsicWidth();
		achievementsButton.getLayoutParams().width =  achievementsButton.getBackground().getIntrinsicWidth();
        noAdsButton.getLayoutParams().width = noAdsButton.getBackground().getIntrinsicWidth();
		
		// On extra-large screens the view gets wrap-content RelativeLayout params in place of its
		// inflated ones.
		if(!isNotXlarge) {
			setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
		childModeButton.setOnTouchListener(new PressHighlighter(true) {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// Each listener checks isEnabled, so a press while the buttons are disabled
				// (before bind enables them, or after disableButtons) fires nothing.
				if(v.isEnabled()) {
					InfoWebMainView.this.stateManager.fireAction(InfoWebActions.BUTTON_CHILD_MODE);
				}
			}
			
		});

		// The switch sends its new checked state as data; the UI state opens the parental gate,
		// and loadChildMode later sets the switch back from preferences.
		childModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// This check also ignores loadChildMode's setChecked call in bind, because the
				// switch is still disabled at that point.
				if(buttonView.isEnabled()) {
					InfoWebMainView.this.stateManager.fireActionWithData(InfoWebActions.BUTTON_CHILD_MODE_SWITCH, isChecked);
				}
			}
		});
		
		moreSettingsButton.setOnTouchListener(new PressHighlighter() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if(v.isEnabled()) {
					InfoWebMainView.this.stateManager.fireAction(InfoWebActions.BUTTON_MORE_SETTINGS);
				}
			}
			
		});
		
		// Buttons that open pages go through dispatchAction so the action carries a title and a
		// URL.
		urlShopButton.setOnTouchListener(new PressHighlighter() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if(v.isEnabled()) {
					dispatchAction(InfoWebActions.BUTTON_URL_SHOP);
				}
			}
			
		});
		
		urlWebsiteButton.setOnTouchListener(new PressHighlighter() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if(v.isEnabled()) {
					dispatchAction(InfoWebActions.BUTTON_URL_WEBSITE);
				}
			}
			
		});
		
		howToPlayButton.setOnTouchListener(new PressHighlighter() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if(v.isEnabled()) {
					dispatchAction(InfoWebActions.BUTTON_HOW_TO_PLAY);
				}
			}
			
		});
		
		achievementsButton.setOnTouchListener(new PressHighlighter() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if(v.isEnabled()) {
					InfoWebMainView.this.stateManager.fireAction(InfoWebActions.BUTTON_ACHIEVEMENTS);
				}
			}
			
		});

        noAdsButton.setOnTouchListener(new PressHighlighter() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);
                if(v.isEnabled()) {
                    InfoWebMainView.this.stateManager.fireAction(InfoWebActions.BUTTON_NO_ADS);
                }
            }
        });
		
		if(!isInEditMode()) {
			loadChildMode();
			
			// The URLs are normally still null here, so both URL buttons start hidden until the
			// controller sets them.
			updateUrlShopVisibility();
			updateUrlWebsiteVisibility();
			
			childModeButton.setEnabled(true);
			childModeSwitch.setEnabled(true);
			moreSettingsButton.setEnabled(true);
			urlShopButton.setEnabled(true);
			urlWebsiteButton.setEnabled(true);
			achievementsButton.setEnabled(true);
		}
	}
	
	public final void dispatchAction(InfoWebActions action) {
		Pair<String, String> data = null;
		switch(action) {
			case BUTTON_URL_SHOP:
				data = new Pair<String, String>(getContext().getString(AppResources.String.info_web_button_store), urlShop);
				break;
			case BUTTON_URL_WEBSITE:
				data = new Pair<String, String>(getContext().getString(AppResources.String.info_web_button_website), urlWebsite);
				break;
			case BUTTON_HOW_TO_PLAY:
				data = new Pair<String, String>(getContext().getString(AppResources.String.info_web_button_how_to_play), getPathToLocalInfo());
				break;
			default:
				return;
		}
		stateManager.fireActionWithData(action, data);
	}
	
	/**
	 * Called on inflate, when a web page opens, and on hide.
	 */
	public final void disableButtons() {
		childModeButton.setEnabled(false);
		childModeSwitch.setEnabled(false);
		moreSettingsButton.setEnabled(false);
		urlShopButton.setEnabled(false);
		urlWebsiteButton.setEnabled(false);
		achievementsButton.setEnabled(false);
	}
	
	/**
	 * Example: null or "" gives GONE, and any other string gives VISIBLE.
	 */
	private void updateUrlShopVisibility() {
		if(urlShop == null || urlShop.equals("")) {
			urlShopButton.setVisibility(View.GONE);
		} else {
			urlShopButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateUrlWebsiteVisibility() {
		if(urlWebsite == null || urlWebsite.equals("")) {
			urlWebsiteButton.setVisibility(View.GONE);
		} else {
			urlWebsiteButton.setVisibility(View.VISIBLE);
		}
	}

	public final void setAchievementsVisible(boolean visible) {
		if(visible) {
			achievementsButton.setVisibility(View.VISIBLE);
		} else {
			achievementsButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads childMode, defaulting to false. bind calls it before enabling the switch, and the
	 * parental gate's dismiss listener calls it to bring the switch back in line with the stored
	 * value.
	 */
	public final void loadChildMode() {
		SharedPreferences prefs = getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		childModeSwitch.setChecked(prefs.getBoolean("childMode", false));
	}

	public final void setNoAdsVisible(boolean visible) {
        if(visible) {
            noAdsButton.setVisibility(View.VISIBLE);
        } else {
            noAdsButton.setVisibility(View.GONE);
        }
    }
	
	private String getPathToLocalInfo() {
		String locale = "-" + Locale.getDefault().getLanguage();
		
		String path = "info/about" + locale + ".html";
		try {
			InputStream s = getContext().getAssets().open(path);
			s.close();
		} catch(IOException e) {
			path = "info/about.html";
		}
		
		return "file:///android_asset/" + path;
	}
	
	public void setUrlShop(String url) {
		this.urlShop = url;
		updateUrlShopVisibility();
	}
	
	public void setUrlWebsite(String url) {
		this.urlWebsite = url;
		updateUrlWebsiteVisibility();
	}
	
	/**
	 * Changes only the child-mode button's visibility; the switch is left as it is.
	 */
	public void setShowChildModeSwitch(boolean showChildModeSwitch) {
		if(showChildModeSwitch) {
			childModeButton.setVisibility(View.VISIBLE);
		} else {
			childModeButton.setVisibility(View.GONE);
		}
	}
}
