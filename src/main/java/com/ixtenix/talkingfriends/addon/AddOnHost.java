/*
 * Mutable holder bundling an Android Context with a name and version number.
 */
package com.ixtenix.talkingfriends.addon;

import android.content.Context;

public final class AddOnHost {

    public Context context;
    public String name;
    public int version;

}
