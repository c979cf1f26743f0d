/*
 * Static helpers used across the app: building an authenticated twitter4j client from a stored
 * profile, copying streams, converting pixel sizes, locating the external cache directory,
 * scheduling background services through AlarmManager, rounding, styling tabs on old Android
 * versions, formatting dates and building Universal Image Loader options. The scheduling methods
 * share one pattern: each first stops the running service and cancels its alarm, then registers a
 * fresh PendingIntent. The request code is always 0 and the intent names only the service class,
 * so each service has at most one alarm and the last call replaces earlier ones.
 */
package com.almeren.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.almeren.models.TProfile;
import com.almeren.settings.TTwitter;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.ServiceAccounts;
import com.almeren.twitterizator.ServiceReport;
import com.almeren.twitterizator.ServiceStatus;
import com.almeren.types.TSystem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class Utils {
    /**
     * Returns null unless the profile belongs to TSystem.TWITTER and has both a token and a token
     * secret, so callers must check for null. Each call builds a new client set up with the app's
     * consumer key pair and the profile's access token.
     */
    public static Twitter getTwitter(Context context, TProfile profile) {
        Twitter twitter = null;
        if (profile.system == TSystem.TWITTER && profile.getToken() != null && profile.getTokenSecret() != null) {
            AccessToken accessToken = getAccessToken(profile);

            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(TTwitter.CONSUMER_KEY, TTwitter.CONSUMER_SECRET);
            twitter.setOAuthAccessToken(accessToken);
        }
        return twitter;
    }

    public static AccessToken getAccessToken(TProfile profile) {
        return new AccessToken(profile.getToken(), profile.getTokenSecret());
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy silently, so a
     * partial copy looks the same as a full one to the caller, and neither stream is closed here.
     */
    public static void CopyStream(InputStream inputStream, OutputStream outputStream) {
        try {
            byte[] bytes = new byte[1024];
            int count;
            while ((count = inputStream.read(bytes, 0, bytes.length)) != -1) {
                outputStream.write(bytes, 0, count);
            }
        } catch (Exception ignored) {
        }
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor, so 300 px on a 320 dpi screen gives 300 / 2 = 150
        // dp.
        return px / (metrics.densityDpi / 160f);
    }

    public static final int IO_BUFFER_SIZE = 8 * 1024;

    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        // Before Gingerbread this API does not exist, so storage is treated as removable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static void turnOnNotifications(Context context, long frequency) {
        // A frequency of 0 means the user's preferred update interval is used instead. Both
        // services get the same first start time, one interval from now.
        if (frequency == 0) frequency = Preferences.getUpdateFrequency(context);

        long time = System.currentTimeMillis() + frequency;
        turnOnNotification(context, ServiceAccounts.class, frequency, time, true);
        turnOnNotification(context, ServiceStatus.class, frequency, time, true);
    }

    /**
     * Schedules the report for tomorrow at 14:00 local time, then daily. Seconds and milliseconds
     * keep their current values because only the hour and minute are reset.
     */
    public static void turnOnReportService(Context context) {
        Class service = ServiceReport.class;

        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls the month and year over as needed, so 31 December becomes 1 January.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 14);
        calendar.set(Calendar.MINUTE, 0);

        cancelNotifications(context, service);
        turnOnNotification(context, service, AlarmManager.INTERVAL_DAY, calendar.getTimeInMillis(), true);
    }

    public static void turnOnNotification(Context context, Class<?> service, long frequency, long before, boolean repeating) {
        Utils.cancelNotifications(context, service);

        // Prints the planned first start to standard output without a trailing newline.
        System.out.print(service.getCanonicalName() + " will be started at " + Utils.getDateTimeString(context, new Date(before)));

        Intent exist = new Intent(context, service);
        context.stopService(exist);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, service);
        // With request code 0 and no flags, this matches any earlier PendingIntent for the same
        // service, so the cancel on the next line removes an alarm set by either scheduling
        // method.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        am.cancel(pendingIntent);
        context.getApplicationContext().stopService(intent);

        // RTC_WAKEUP uses wall-clock time and wakes the device. Here before is an absolute time in
        // epoch milliseconds and frequency is the repeat interval in milliseconds.
        if (repeating) am.setRepeating(AlarmManager.RTC_WAKEUP, before, frequency, pendingIntent);
        else am.set(AlarmManager.RTC_WAKEUP, before, pendingIntent);
    }

    public static void cancelNotifications(Context context, Class<?> service) {
        Intent exist = new Intent(context, service);
        context.stopService(exist);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, service);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        am.cancel(pendingIntent);
        context.stopService(intent);
    }

    // Rounds to the given number of decimal places
    public static double roundResult(double value, int dec) {
        double factor = Math.pow(10, dec);
        // With value 3.14159 and dec 2, the factor is 100 and Math.round(314.159) is 314, which
        // gives 3.14. With dec -1, 1234 becomes round(123.4) = 123, which gives 1230.0.
        long temp = Math.round(value * factor);
        return temp / factor;
    }

    @SuppressWarnings("deprecation")
	public static void preHoloTab(TabHost widget, Context context) {
        // API level 14 is Ice Cream Sandwich. Only older versions get black tab backgrounds and
        // extra vertical padding.
        if (Build.VERSION.SDK_INT < 14) {
            TabWidget tabWidget = widget.getTabWidget();

            // On a 240 dpi screen, 50 / 1.5 = 33.3, which the cast truncates to 33. That value is
            // then passed to setPadding, which takes pixels.
            int padding = (int) (convertPixelsToDp(50, context));
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                View tabView = tabWidget.getChildAt(i);

                tabView.setBackgroundColor(Color.BLACK);
                tabView.setPadding(0, padding, 0, padding);
            }
        }
    }

    public static String getDateTimeString(Context context, Date date) {
        // Uses a medium-length date and a short time in the locale of the current resource
        // configuration.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, context.getResources().getConfiguration().locale);
        return format.format(date);
    }

    public static DisplayImageOptions getRoundedDisplayImageOptions(int corner) {
        // The same placeholder drawable is shown for an empty URI, a failed load and while
        // loading. Images are cached on disk, scaled exactly to the target size and decoded as
        // RGB_565, which uses 2 bytes per pixel and has no alpha. They are drawn with corners
        // rounded by corner pixels.
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.simpson)
                .showImageOnFail(R.drawable.simpson)
                .resetViewBeforeLoading()
                .showStubImage(R.drawable.simpson)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(corner))
                .build();
    }
}
