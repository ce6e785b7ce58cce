/*
 * Turns an inflated popup bubble into a clickable view whose children are shown or hidden by
 * updateContent. onFinishInflate caches the child views, and every content setter writes straight
 * into them, so setters only work after inflation. setRewardAmount records whether an amount
 * exists, and updateContent reads that flag, so call it before updateContent for the amount row to
 * match. A click anywhere on the view fires the close action through the state manager, but only
 * when both have been set.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class PopupView extends RelativeLayout {

    private Typeface customFont;
    private View bubbleLayout;
    private TextView freeText;
    private LinearLayout freeTextLayout;
    private TextView amount;
    private ImageView rewardIcon;
    private ImageView appIcon;
    private LinearLayout amountWrapper;
    /**
     * Defaults to false, so the amount wrapper stays hidden until setRewardAmount gets a non-null
     * string; only updateContent reads it.
     */
    private boolean hasAmount;// whether amount layout should be shown or not

    public void setHasAmount(boolean hasAmount) {
        this.hasAmount = hasAmount;
    }

    public PopupView(Context context) {
        super(context);
    }

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The listener reads stateManager and uiActionClose when the click happens, so they can be
        // set after inflation; if either is still null, the click does nothing.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if(stateManager != null && uiActionClose != null){
                    stateManager.fireAction(uiActionClose);
                }
            }
        });
        // Each content setter below dereferences one of these cached children, so the inflated
        // layout must contain every id looked up here.
        bubbleLayout = findViewById(AppResources.Id.popupBubbleLayout);
        freeText = (TextView) findViewById(AppResources.Id.popupFreeText);
        freeTextLayout = (LinearLayout) findViewById(AppResources.Id.popupFreeTextLayout);
        amount = (TextView) findViewById(AppResources.Id.popupAmount);
        rewardIcon = (ImageView) findViewById(AppResources.Id.rewardIcon);
        amountWrapper = (LinearLayout) findViewById(AppResources.Id.popupAmountWrapper);
        appIcon = (ImageView) findViewById(AppResources.Id.popupAppIcon);
    }


    /**
     * With an icon wanted but no bitmap, the free-text layout is hidden and its children are left
     * alone. Otherwise that layout's visibility is not touched: a bitmap shows the app icon and
     * hides the free text, and no bitmap hides the icon and shows the text. For example, noIcon
     * true with a null bitmap gives appIcon GONE and freeText VISIBLE. Both branches show the
     * bubble and apply hasAmount to the amount wrapper.
     */
    public final void updateContent(boolean noIcon, Bitmap appIconBitmap) {
        // Update bubble...
        if (!noIcon && appIconBitmap == null) {
            bubbleLayout.setVisibility(View.VISIBLE);
            freeTextLayout.setVisibility(View.GONE);
            
            //hide amount wrapper if amount is not provided
            amountWrapper.setVisibility(hasAmount ? View.VISIBLE : View.GONE);

        } 
        else {
            bubbleLayout.setVisibility(View.VISIBLE);
            
            //show app icon if provided
            if (appIconBitmap != null){
                appIcon.setVisibility(View.VISIBLE);
                appIcon.setImageBitmap(appIconBitmap);
                freeText.setVisibility(View.GONE);
            }else
               { 
                appIcon.setVisibility(View.GONE);
                freeText.setVisibility(View.VISIBLE);
            }
            
            //hide amount wrapper if amount is not provided
            amountWrapper.setVisibility(hasAmount ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Builds a new Typeface from the main proxy's assets on every call and applies it only to the
     * free text and the amount.
     */
    public void setCustomFont(String customFontPath){
        //set custom font
        customFont = Typeface.createFromAsset(TalkingFriendsApplication.getMainProxy().getAssets(),
                customFontPath);
        freeText.setTypeface(customFont);
        amount.setTypeface(customFont);
    }

    public void setFreeText(String freeTextStr) {
        freeText.setText(freeTextStr);
    }
    
    /**
     * A null amount still reaches setText, which clears the text. The wrapper is hidden only when
     * updateContent next runs.
     */
    public void setRewardAmount(String amountStr){
        //hide amount view in case amount is not provided
        if(amountStr == null)
            setHasAmount(false);
        else
            setHasAmount(true);
            
        amount.setText(amountStr);        
    }
    
    public void setRewardIcon(int iconResource){
        // The drawable comes from the main proxy's resources, not from this view's own context.
        rewardIcon.setImageDrawable(TalkingFriendsApplication.getMainProxy().getResources().getDrawable(iconResource));
    }
    
    public void setCustomBackground(int backgroundId){
        bubbleLayout.setBackgroundDrawable(TalkingFriendsApplication.getMainProxy().getResources()
                .getDrawable(backgroundId));
    }
    /**
     * These are package-private and are read by the click listener set in onFinishInflate.
     */
    UiStateManager stateManager;
    UiAction uiActionClose;
    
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
