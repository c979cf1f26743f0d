/*
 * Static getters and setters over the context's default SharedPreferences. Several numeric
 * settings (limit, unfollow period, refresh interval, unfollow count, font size, maximum requests)
 * are stored as strings and parsed on each read, so stored text that is not a number makes
 * Integer.valueOf or Long.valueOf throw NumberFormatException. Every setter calls commit, which
 * writes at once, and its boolean result is ignored.
 */
package com.almeren.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dynamixsoftware.ErrorAgent;

public class Preferences {

    public static void setProfileId(Context context, long id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("profileId", id).commit();
    }

    public static long getProfileId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("profileId",0);
    }

    public static int getLimit(Context context) {
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("limit", "20"));
    }

    public static int getPeriod(Context context) {
        // Unlike most numeric settings here, periodFilter is stored as an int, and it is written
        // by setPeriod.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("periodFilter", 0);
    }

    public static void setPeriod(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("periodFilter", value).commit();
    }

    public static long getTsFirstLaunch(Context context) {
        // When nothing is stored, this returns the current time, so it gives a different value on
        // each call until some code writes firstLaunchTs.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("firstLaunchTs", System.currentTimeMillis());
    }

    public static boolean getAutoUnfollow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_unfollow", false);
    }

    public static boolean getAutoIfNotFollowedUnfollow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_if_not_followed_unfollow", false);
    }

    public static long getAutoIfNotFollowedPeriodUnfollow(Context context) {
        return Long.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("auto_if_not_followed_period_unfollow", "86400000"));
    }

    public static long getUpdateFrequency(Context context) {
        return Long.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("refreshInterval", "3600000"));
    }

    public static int getCountUnfollow(Context context) {
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("count_unfollow", "3"));
    }

    public static void setReviewVisible(Context context, boolean result) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reviewVisible", result).commit();
    }

    public static boolean getReviewVisible(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("reviewVisible", true);
    }

    public static int getMaximumRequests(Context context) {
        String pref = PreferenceManager.getDefaultSharedPreferences(context).getString("maximim_requests", "20");
        // Any casing of "no limit" gives 0. Any other text is parsed as an integer, and the
        // default is 20.
        return (pref.equalsIgnoreCase("no limit") ? 0 : Integer.valueOf(pref));
    }

    public static boolean getOpenImagesInApp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("open_images_in_app", true);
    }

    public static boolean getOpenWebLinkInApp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("open_links_in_app", true);
    }

    public static boolean getUseReadability(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_readability", true);
    }

    /**
     * Reading this has a side effect. When the installed versionName differs from the stored one,
     * the new version is saved and true is returned, so only the first call after a change sees
     * true. Because the stored default is "", a fresh install counts as an update when versionName
     * is not empty. A missing package is reported and gives false.
     */
    public static boolean getIsFirstLaunchAfterUpdate(Context context) {
        boolean result = false;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (!pinfo.versionName.equals(getLastAppVersion(context))) {
                setLastAppVersion(context, pinfo.versionName);
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ErrorAgent.reportError(e, null);
            e.printStackTrace();
        }

        return result;
    }

    public static String getLastAppVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("LastAppVersion", "");
    }

    public static void setLastAppVersion(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LastAppVersion", value).commit();
    }

    public static boolean showNotifications(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_notifications", false);
    }

    public static int getFontSize(Context context) {
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("font_size", "14"));
    }

    public static boolean getMyAppsPromo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isMyAppsPromo", true);
    }

    public static void setMyAppsPromo(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isMyAppsPromo", value).commit();
    }

    /**
     * Returns 0 until setLastUpdateTs has run once.
     */
    public static long lastUpdateTs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_ts", 0);
    }

    public static void setLastUpdateTs(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_ts", System.currentTimeMillis()).commit();
    }

}
