/*
 * Supplies a new one-element array of option labels on each call.
 */
package com.ixtenix.talkingfriends.options;

public final class DefaultOptions {

    public static String[] getOptions() {

        return new String[]{"None available"};

    } //eof getOptions
}
