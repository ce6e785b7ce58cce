/*
 * Flipper that holds the info overlay. Its main page is found on inflate, while the web page stays
 * a ViewStub until the UI state inflates it and calls showNext. The controller sets stateManager
 * and clears every reference on hide.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ViewFlipper;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class InfoWebView extends ViewFlipper {

	UiStateManager stateManager;
	InfoWebMainView mainView;
	InfoWebWebView webView;
	ViewStub webViewStub;	
	
	View closeButton;
	
	public InfoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InfoWebView(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mainView = (InfoWebMainView) findViewById(AppResources.Id.infoWebMainView);
		webViewStub = (ViewStub) findViewById(AppResources.Id.infoWebWebViewStub);
		
		// The web page is still a stub here, so this finds the main page's close button even
		// though the web page uses the same id.
		closeButton = findViewById(AppResources.Id.infoWebButtonClose);
		
		// In the layout editor the main page is bound without a state manager so that it can
		// render.
		if(isInEditMode()) {
			mainView.bind(null, null, false);
		}
	}
	
	public InfoWebMainView getMainView() {
		return mainView;
	}
	
}
