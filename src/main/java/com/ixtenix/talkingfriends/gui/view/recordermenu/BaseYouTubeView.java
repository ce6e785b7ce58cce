package com.ixtenix.talkingfriends.gui.view.recordermenu;

import com.ixtenix.funnetworks.ui.LazyImage;

/**
 * Subclasses set iconResId in their constructors, and it is only read through getIconResId.
 */
public abstract class BaseYouTubeView extends LazyImage {

    protected int iconResId;
    
    public final int getIconResId(){
        return iconResId;
    }
}
