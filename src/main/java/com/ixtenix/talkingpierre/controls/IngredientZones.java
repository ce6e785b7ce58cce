/*
 * Builds and toggles the interactive part of the scene: touch zones over areas of the scene and
 * five image buttons, each bound to an action id fired through the activity's action handler. The
 * first show creates the zones and button listeners and makes the buttons visible. Every show
 * makes six zones visible, schedules the ad layout and activates global state; 100 ms later, if
 * still active, it shows the buttons again and adjusts two HUD views. hide undoes this and pauses
 * global state. Both methods use the HUD's recordAndVideoZone and videoAdButton fields, which the
 * HUD only sets when it binds its buttons.
 */
package com.ixtenix.talkingpierre.controls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.engine.touchzone.TouchZone;
import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.scene.SceneState;
import com.ixtenix.talkingpierre.ButtonBounds;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.R;

public final class IngredientZones extends SceneState {
    Main activity;
    public final TouchZoneManager zoneManager;

    /**
     * Keeps zone creation and listener binding to the first show, so zones are not added to the
     * manager twice.
     */
    private boolean initialized;

    public TouchZone bodyZone;
    public TouchZone centerZone;
    public TouchZone rightZone;
    public TouchZone lowerZone;
    public TouchZone ingredientZone;
    public TouchZone upperZone;
    public TouchZone blenderZone;
    public TouchZone hiddenZone;

    /**
     * Not changed by show or hide; it keeps the visibility it was created with.
     */
    public TouchZone volumeZone;

    private ImageView pipeButton;
    private ImageView cupButton;
    private ImageView tomatoButton;
    private ImageView blenderButton;
    private ImageView guitarButton;

    /**
     * Only stores references; zones and buttons stay null until the first show.
     */
    public IngredientZones(Main activity, TouchZoneManager zoneManager) {
        this.activity = activity;
        this.zoneManager = zoneManager;
    }

    @Override
    public final void show() {
        if (!active) {
            super.show();

            if (!initialized) {
                createZones();
                pipeButton = (ImageView) activity.findViewById(R.id.pipeButton);
                cupButton = (ImageView) activity.findViewById(R.id.cupButton);
                tomatoButton = (ImageView) activity.findViewById(R.id.tomatoButton);
                blenderButton = (ImageView) activity.findViewById(R.id.blenderButton);
                guitarButton = (ImageView) activity.findViewById(R.id.guitarButton);

                // Unlike the other buttons, the pipe uses a hold listener with ids 10, 22, 22;
                // ingredientZone's hold in createZones uses the same ids 10 and 22.
                zoneManager.attachTouchListener(pipeButton.getId(),
                        new TouchZoneManager.HoldActionListener(zoneManager, 10, 22, 22));
                zoneManager.attachTouchListener(cupButton.getId(), new PressHighlighter() {
                    @Override
                    public void onPress(View view, MotionEvent event) {
                        super.onPress(view, event);
                        activity.getActionHandler().fireEvent(11);
                    }
                });
                zoneManager.attachTouchListener(tomatoButton.getId(), new PressHighlighter() {
                    @Override
                    public void onPress(View view, MotionEvent event) {
                        super.onPress(view, event);
                        activity.getActionHandler().fireEvent(12);
                    }
                });
                zoneManager.attachTouchListener(blenderButton.getId(), new PressHighlighter() {
                    @Override
                    public void onPress(View view, MotionEvent event) {
                        super.onPress(view, event);
                        activity.getActionHandler().fireEvent(13);
                    }
                });
                zoneManager.attachTouchListener(guitarButton.getId(), new PressHighlighter() {
                    @Override
                    public void onPress(View view, MotionEvent event) {
                        super.onPress(view, event);
                        activity.getActionHandler().fireEvent(26);
                    }
                });

                // Set before showButtons, which relies on the five button fields assigned above.
                initialized = true;
                showButtons();
            }

            // These calls run on every show, not only the first.
            activity.scheduleAdLayoutShow();
            activity.updateAdLayout();
            MainProxy.globalState.activate(activity);

            // blenderZone and volumeZone are left as they are, and hiddenZone stays hidden; only
            // these six are toggled here and in hide.
            bodyZone.setVisibility(View.VISIBLE);
            centerZone.setVisibility(View.VISIBLE);
            rightZone.setVisibility(View.VISIBLE);
            lowerZone.setVisibility(View.VISIBLE);
            ingredientZone.setVisibility(View.VISIBLE);
            upperZone.setVisibility(View.VISIBLE);

            // The delay is 100 ms. The active check skips the work if hide ran in between. The HUD
            // fields are null unless its buttons have been bound, which happens on the HUD's first
            // show.
            activity.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.viewModule.ingredients.active) {
                        showButtons();
                        activity.viewModule.hud.recordAndVideoZone.setVisibility(View.VISIBLE);
                        activity.viewModule.hud.videoAdButton.setVisibility(View.GONE);
                    }
                }
            }, 100);
        }
    }

    @Override
    public final void hide() {
        if (active) {
            super.hide();
            activity.scheduleAdLayoutHide(View.GONE);
            MainProxy.globalState.pause();

            bodyZone.setVisibility(View.GONE);
            centerZone.setVisibility(View.GONE);
            // hiddenZone is hidden here as well, although show never makes it visible.
            hiddenZone.setVisibility(View.GONE);
            rightZone.setVisibility(View.GONE);
            lowerZone.setVisibility(View.GONE);
            ingredientZone.setVisibility(View.GONE);
            upperZone.setVisibility(View.GONE);

            pipeButton.setVisibility(View.GONE);
            cupButton.setVisibility(View.GONE);
            tomatoButton.setVisibility(View.GONE);
            blenderButton.setVisibility(View.GONE);
            guitarButton.setVisibility(View.GONE);

            activity.viewModule.hud.recordAndVideoZone.setVisibility(View.GONE);
            // The video ad button comes back only when video sharing is enabled, which is never in
            // child mode.
            if (activity.viewModule.hud.isVideoSharingEnabled()) {
                activity.viewModule.hud.videoAdButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each zone is a new TouchZone, added to the manager with its bounds and then given a trigger,
     * hold or swipe action. The default swipe with id 18 goes on the center, body, right and lower
     * zones. hiddenZone reuses centerZone's trigger id 14, so both fire the same action.
     */
    public final void createZones() {
        ButtonBounds bb = new ButtonBounds();
        centerZone = new TouchZone(activity);
        zoneManager.addZone(centerZone, bb.headBounds);
        zoneManager.addTriggerZone(centerZone, 14);
        zoneManager.addDefaultSwipeZone(centerZone, 18);
        bodyZone = new TouchZone(activity);
        zoneManager.addZone(bodyZone, bb.bodyBounds);
        zoneManager.addHoldZone(bodyZone, 15, 21);
        zoneManager.addDefaultSwipeZone(bodyZone, 18);
        rightZone = new TouchZone(activity);
        zoneManager.addZone(rightZone, bb.leftFootBounds);
        zoneManager.addTriggerZone(rightZone, 16);
        zoneManager.addDefaultSwipeZone(rightZone, 18);
        lowerZone = new TouchZone(activity);
        zoneManager.addZone(lowerZone, bb.rightFootBounds);
        zoneManager.addTriggerZone(lowerZone, 17);
        zoneManager.addDefaultSwipeZone(lowerZone, 18);
        upperZone = new TouchZone(activity);
        zoneManager.addZone(upperZone, bb.shelfBounds);
        zoneManager.addTriggerZone(upperZone, 19);
        ingredientZone = new TouchZone(activity);
        zoneManager.addZone(ingredientZone, bb.fridgeBounds);
        zoneManager.addHoldZone(ingredientZone, 10, 22);
        blenderZone = new TouchZone(activity);
        zoneManager.addZone(blenderZone, bb.blenderBounds);
        zoneManager.addTriggerZone(blenderZone, 20);
        volumeZone = new TouchZone(activity);
        zoneManager.addZone(volumeZone, bb.volumeBounds);
        zoneManager.addHoldZone(volumeZone, 24, 25);
        // volumeZone pairs hold 24/25 with a custom swipe that uses the same ids.
        zoneManager.addSwipeZone(volumeZone, new int[]{24, 24, 25}, new int[]{24, 24, 25}, true);
        hiddenZone = new TouchZone(activity);
        zoneManager.addZone(hiddenZone, bb.guitarHeadBounds);
        zoneManager.addTriggerZone(hiddenZone, 14);
        // Starts hidden, and show leaves it that way.
        hiddenZone.setVisibility(View.GONE);
    }

    /**
     * Needs the button fields set on the first show; in this code it is called only after they
     * are.
     */
    public final void showButtons() {
        pipeButton.setVisibility(View.VISIBLE);
        cupButton.setVisibility(View.VISIBLE);
        tomatoButton.setVisibility(View.VISIBLE);
        blenderButton.setVisibility(View.VISIBLE);
        guitarButton.setVisibility(View.VISIBLE);
    }
}
