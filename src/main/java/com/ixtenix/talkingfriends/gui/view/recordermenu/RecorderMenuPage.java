/*
 * Adds an icon resource id to LazyImage; getIconResId is final, so no page can report the id
 * another way.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import com.ixtenix.funnetworks.ui.LazyImage;

/**
 * A page of the recorder's share menu, with the icon the progress page shows for it.
 * Subclasses set iconResId in their constructors, and it is only read through getIconResId.
 */
public abstract class RecorderMenuPage extends LazyImage {

    protected int iconResId;
    
    public final int getIconResId(){
        return iconResId;
    }
}
