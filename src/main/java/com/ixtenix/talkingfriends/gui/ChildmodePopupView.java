/*
 * Layout that acts as a close button over its whole area. Once inflated, a click fires the
 * configured close action through the state manager, and the view keeps a reference to its bubble
 * child.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

/**
 * Shows popup to notify user that app is currently running in CHILDMODE.
 * Closes on click.
 */
public class ChildmodePopupView extends RelativeLayout {
	UiStateManager stateManager;
	UiAction uiActionClose;

	public View bubbleLayout;

	public ChildmodePopupView(Context context) {
		super(context);
	}

	public ChildmodePopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChildmodePopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The listener is attached only in onFinishInflate. A view built in code without XML
		// inflation never gets a click handler or a bubbleLayout reference.
		setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Clicks that arrive before both the state manager and the close action are set
				// are ignored.
				if(stateManager != null && uiActionClose != null) {
					stateManager.fireAction(uiActionClose);
				}
			}
		});

		// xml refs
		bubbleLayout = findViewById(AppResources.Id.childmodeBubbleLayout);
	}

	public UiStateManager getStateManager() {
		return stateManager;
	}

	public void setStateManager(UiStateManager stateManager) {
		this.stateManager = stateManager;
	}

	public UiAction getUiActionClose() {
		return uiActionClose;
	}

	public void setUiActionClose(UiAction uiActionClose) {
		this.uiActionClose = uiActionClose;
	}
}
