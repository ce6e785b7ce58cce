/*
 * Decides whether to ask for the user's age and stores the answer. The stored answer lives in user
 * preferences, and the "ask or not" switch comes from grid preferences. A static debug mode can
 * override both.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.funnetworks.tracker.TrackerEvents;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.Calendar;

public final class AgeGateUtil {

    public static enum AgeCheckResult {
        ASK_FOR_AGE, DONT_ASK_FOR_AGE, IS_OLD_ENOUGH, NOT_OLD_ENOUGH
    }

    public static enum AgeCheckDebug {
        SET_BY_GRID, ONCE, NEVER
    }

    /**
     * SET_BY_GRID follows the grid flag, ONCE asks whenever no answer is stored, and NEVER never
     * asks.
     */
    public static AgeCheckDebug debugMode = AgeCheckDebug.SET_BY_GRID;

    /**
     * The result is never null. With NEVER the result is DONT_ASK_FOR_AGE. Otherwise a stored
     * answer wins (IS_OLD_ENOUGH or NOT_OLD_ENOUGH). With no answer stored, ONCE gives
     * ASK_FOR_AGE, and SET_BY_GRID gives ASK_FOR_AGE only when "ageScreen" is stored and true.
     */
    public static AgeCheckResult getAgeCheckResult(Context context) {
        AgeCheckResult result = null;
        SharedPreferences agePref = ThreadUtil.getUserPreferences(context);
        SharedPreferences sPref = ThreadUtil.getGridPreferences(context);

        if (debugMode != AgeCheckDebug.NEVER) {
            if (agePref.contains("ageScreenOldEnough")) {
                if (agePref.getBoolean("ageScreenOldEnough", false)) {
                    result = AgeCheckResult.IS_OLD_ENOUGH;
                } else {
                    result = AgeCheckResult.NOT_OLD_ENOUGH;
                }
            }

            if (result != null) {
                // already answered
            } else {
                if (debugMode == AgeCheckDebug.ONCE) {
                    result = AgeCheckResult.ASK_FOR_AGE;
                } else {
                    // Only ask if the age screen is enabled
                    if (sPref.contains("ageScreen") && sPref.getBoolean("ageScreen", false)) {
                        result = AgeCheckResult.ASK_FOR_AGE;
                    } else {
                        result = AgeCheckResult.DONT_ASK_FOR_AGE;
                    }
                }
            }
        } else {
            result = AgeCheckResult.DONT_ASK_FOR_AGE;
        }

        return result;
    }

    public static void saveAgeResult(Context context, int year) {
        Calendar calendar = Calendar.getInstance();
        int age = calendar.get(Calendar.YEAR) - year;
        // The check uses whole years and is strict. A year of current − 14 gives age 14 and
        // passes; current − 13 gives 13 and fails.
        boolean oldEnough = age > 13;

        SharedPreferences agePref = ThreadUtil.getUserPreferences(context);
        SharedPreferences.Editor ePref = agePref.edit();

        // track only the first time
        if (!agePref.contains("ageScreenOldEnough")) {
            if (ThreadUtil.getGridPreferences(context).getBoolean("asrEnabled", false)) {
                trackSharingEnabled(oldEnough);
            }
        }

        ePref.putBoolean("ageScreenOldEnough", oldEnough);
        ePref.commit();
    }

    private static void trackSharingEnabled(boolean oldEnough) {
        String value = "no";
        if (oldEnough) {
            value = "yes";
        }
        FlurryHelper.logEvent("SharingEnabled", "enabled", value);
        TalkingFriendsApplication.getMainProxy().getEventTracker().logEvent(TrackerEvents.sharingEnabled, "p1", value);
    }
}
