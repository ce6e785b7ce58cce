/*
 * Plain mutable holder of screen fields, from text, icons and views to sound, locale and engine
 * links, with no behaviour of its own.
 */
package com.ixtenix.talkingfriends;

import android.view.SurfaceView;
import android.widget.ImageView;

import com.ixtenix.engine.b.ProcessorConfig;
import com.ixtenix.talkingfriends.variants.AppSettings;

public class ScreenState {
    /**
     * text, slot and autoPlay have package access, so only classes in this package read or set
     * them directly; autoPlay starts true and skipIntro false.
     */
    String text;
    public String label;
    public String hint;
    public boolean loading = false;
    public boolean enabled = true;
    public String message;
    public String iconPath;
    public SurfaceView surfaceView;
    public ImageView imageView;
    public String soundPath;
    public String tag;
    int slot;
    public String language;
    public String region;
    public ProcessorConfig engineCallback;
    public String footer;
    public String caption;
    public boolean skipIntro = false;
    boolean autoPlay = true;
    public MainProxy proxy;
    public AppSettings helper;
}
