/*
 * Callback for the start of a news page load.
 */
package com.ixtenix.funnetworks.news;

/**
 * Told by SoftNewsManager when it starts loading a news page (on its background thread).
 */
public interface NewsListener {

    void onNewsRequested();
}
