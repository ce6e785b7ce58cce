package com.ixtenix.talkingpierrefree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static boolean RC = true;
    public final static String BUILD_TYPE = "rc";
    public final static String FLAVOR = "googleProScreen1024Armeabi";
    public final static int VERSION_CODE = 62;
    public final static String VERSION_NAME = "3.2";
    public final static String FLAVOR_vendor = "google";
    public final static String FLAVOR_freePro = "pro";
    public final static String FLAVOR_architecture = "armeabi";
    public final static String FLAVOR_screenSize = "screen1024";
    public final static String PACKAGE_NAME = "com.ixtenix.talkingpierre";
}
