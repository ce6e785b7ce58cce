/*
 * Web page of the info overlay. On inflate it looks up its close button, title, progress bar and
 * WebView; InfoWebUiState then wires them, and the controller stops, destroys and clears them on
 * hide. setHeaderTitle takes either text or a string resource id.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class InfoWebWebView extends LinearLayout {

	UiStateManager stateManager;
	
	View closeButton;
	TextView headerTitle;
	/**
	 * The WebViewClient shows this bar when a page starts and hides it when the page finishes or
	 * fails.
	 */
	View loadingProgressBar;
	WebView webView;
	
	public InfoWebWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InfoWebWebView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		closeButton = findViewById(AppResources.Id.infoWebButtonClose);
		headerTitle = (TextView) findViewById(AppResources.Id.infoWebHeaderTitle);
		loadingProgressBar = findViewById(AppResources.Id.infoWebWebViewLoadingProgresBar);
		webView = (WebView) findViewById(AppResources.Id.infoWebWebView);
	}
	
	public void setHeaderTitle(String title) {
		headerTitle.setText(title);
	}
	
	public void setHeaderTitle(int titleResId) {
		headerTitle.setText(titleResId);
	}
	
}
