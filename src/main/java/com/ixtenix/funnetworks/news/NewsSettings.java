/*
 * Holds one mutable flag that NewsOverlay checks before showing.
 */
package com.ixtenix.funnetworks.news;

/**
 * The user's news setting: disabled news are neither loaded nor shown.
 */
public class NewsSettings {

    public boolean disabled;

    public NewsSettings(boolean disabled) {
        this.disabled = disabled;
    }
}
