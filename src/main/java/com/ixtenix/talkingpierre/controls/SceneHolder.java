/*
 * Creates one touch zone manager on the scene layout and shares it between the HUD and the
 * ingredient zones. refresh shows the HUD if it is inactive, or otherwise only refreshes its
 * buttons.
 */
package com.ixtenix.talkingpierre.controls;

import android.widget.RelativeLayout;

import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.R;

public final class SceneHolder {
    public boolean active;
    TouchZoneManager touchZones;
    public final HudController hud;
    public final IngredientZones ingredients;

    public SceneHolder(Main activity) {
        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.scene);
        touchZones = new TouchZoneManager(Main.getActionHandler(), layout);
        // touchZones must be assigned first, because the HUD constructor reads it from this
        // holder.
        hud = new HudController(activity, this);
        ingredients = new IngredientZones(activity, touchZones);
    }

    public final void refresh() {
        if (!hud.active) {
            hud.show();
        } else {
            hud.refreshButtons();
        }
    }
}
