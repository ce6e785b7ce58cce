/*
 * Drives the recording-counter icon, tray and number from events with id -100, which it registers
 * for in its constructor. A numeric argument counts one tick, toggles the blink icon on every
 * fifth tick, slides the tray in once the number is within maxCount, and shows the number plus
 * one. Any argument that is not a number resets the tick count, restores the idle icon, hides the
 * tray and clears the text. tickCount and the icon's current drawable carry state from one event
 * to the next.
 */
package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.events.EventDispatcher;
import com.ixtenix.talkingfriends.events.EventListener;

import org.springframework.util.Assert;

/**
 * A class for managing recordings counter graphics, animation etc...
 */
public final class RecorderCounter implements EventListener {

    private final Context context;

    private final ImageView counterIcon;
    private final ViewGroup tray;
    final TextView counterText;
    /**
     * The constructor always replaces this default with its slideDownAnim argument.
     */
    private int slideDownAnim = AppResources.Anim.recorder_counter_slide_down;
    
    private final Drawable idleIcon;
    private final Drawable blinkIconA;
    private final Drawable blinkIconB;
    
    /**
     * Defaults to 9, or 42 in portrait mode. Numbers up to this value bring in the tray; numbers
     * below it also update the text.
     */
    private int maxCount = 9;
    /**
     * Counts numeric events since the last stop event. Only its value modulo 5 matters.
     */
    private int tickCount = 0;
    private int trayId =  AppResources.Drawable.record_tray; 

    /**
     * Simple constructor, which accepts references for any views or drawables 
     * used in this manager. 
     */
    public RecorderCounter(Activity activity, EventDispatcher eventDispatcher, int counterIconId, int trayViewId,
            int counterTextViewId, int idleIcon, int blinkIconA, int blinkIconB, int slideDownAnim) {
        this.context = activity;
        // Spring's Assert.notNull throws IllegalArgumentException, so a view id that is missing
        // from the activity's layout, or a missing drawable, fails here at construction.
        Assert.notNull(context);
        
        this.counterIcon = (ImageView) activity.findViewById(counterIconId);
        Assert.notNull(this.counterIcon);
        this.tray = (ViewGroup) activity.findViewById(trayViewId);
        Assert.notNull(this.tray);
        this.counterText = (TextView) activity.findViewById(counterTextViewId);
        Assert.notNull(this.counterText);
        
        this.idleIcon = activity.getResources().getDrawable(idleIcon);
        Assert.notNull(this.idleIcon);
        this.blinkIconA = activity.getResources().getDrawable(blinkIconA);
        Assert.notNull(this.blinkIconA);
        this.blinkIconB = activity.getResources().getDrawable(blinkIconB);
        Assert.notNull(this.blinkIconB);
        
        this.slideDownAnim = slideDownAnim;
        
        // -100 is the recording counter event id
        eventDispatcher.addListener(-100, this);
        
        //set maxCount based on game orientation
        if(TalkingFriendsApplication.isPortraitMode())
            this.maxCount = 42;
    }

    //
    // EventListener implementation.
    //

    @Override
    public final void onEvent(int eventId, Object eventArg) {

        // Any other event id throws IllegalStateException.
        Assert.state(eventId == -100,
                "Unknown eventId=" + eventId);
        // A null argument makes parseInt throw NumberFormatException, so null is treated as a
        // stop. A non-String argument fails this cast.
        String arg = (String) eventArg;
        boolean isNumber = true;
        int number = 0;
        try {
            number = Integer.parseInt(arg);
        } catch (NumberFormatException nfe) {
            isNumber = false;
            number = Integer.MAX_VALUE;
        }

        if (!isNumber) { // Stop recording.
            // Change icon to the stop one.
            tickCount = 0;
            // Because the icon is reset to idle, the first blink after a restart picks blinkIconB,
            // since the current drawable is not B.
            counterIcon.setImageDrawable(idleIcon);

            // Remove tray.
            tray.clearAnimation();
            // clearAnimation first stops any slide-down still running before the tray is hidden.
            tray.setVisibility(View.GONE);
            counterText.setText(null);
        } else { // Start recording.
            // Blink icon every X ticks.
            tickCount++;

            // Blinks on ticks 5, 10, 15 and so on. Starting from the idle icon, the icon goes to
            // B, then A, then B.
            boolean blinkIt = tickCount % 5 == 0;
            if (blinkIt) {
                // Blink.
                Drawable toggle;
                if (counterIcon.getDrawable() == blinkIconB) {
                    toggle = blinkIconA;
                } else {
                    toggle = blinkIconB;
                }
                counterIcon.setImageDrawable(toggle);
            }

            // Show tray when we have limited number.
            if (number <= maxCount) {
                // The slide-down starts only while the tray is hidden, so later ticks within range
                // do not restart it.
                if (tray.getVisibility() != View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(context, slideDownAnim);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            counterText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public final void onAnimationRepeat(Animation animation) {
                            // Do nothing.
                        }

                        @Override
                        public final void onAnimationStart(Animation animation) {
                            // Do nothing.
                        }
                    });
                    // The text is hidden while the tray slides in; onAnimationEnd shows it again.
                    counterText.setVisibility(View.GONE);
                    tray.setAnimation(anim);
                    tray.setVisibility(View.VISIBLE);
                }
            }

            // Set counter.
            if (number < maxCount) {
                // Shows number plus one. With maxCount 9, "0" shows 1 and "8" shows 9, while "9"
                // brings in the tray but leaves the text unchanged.
                counterText.setText("" + (number + 1));
            }
        }
    }
}
