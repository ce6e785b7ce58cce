package com.ixtenix.talkingfriends.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plain ImageView subtype; its constructors mirror ImageView's so layouts can inflate it.
 */
public class O7ButtonInfo
  extends ImageView
{
  public O7ButtonInfo(Context paramContext)
  {
    super(paramContext);
  }
  
  public O7ButtonInfo(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }
  
  public O7ButtonInfo(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }
}
