/*
 * ImageView subclass with no added behaviour; its three constructors match ImageView's, so it can
 * be built in code or inflated from XML.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class O7ButtonInfo
  extends ImageView
{
  public O7ButtonInfo(Context context)
  {
    super(context);
  }
  
  public O7ButtonInfo(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public O7ButtonInfo(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
}
