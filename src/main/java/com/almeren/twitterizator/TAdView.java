// Stand-in for the ad banner: ad services are not rebuilt here, so this shows no ad. It only
// follows the lifecycle calls the screens make.
package com.almeren.twitterizator;

import android.app.Activity;

/**
 * The banner slot of a screen. It is never added to a layout and loads nothing; it records
 * whether its screen is in the foreground and lets go of the screen when it is destroyed.
 */
public class TAdView {
    private Activity activity;
    private boolean resumed;

    private TAdView(Activity activity) {
        this.activity = activity;
    }

    public static TAdView instance(Activity activity) {
        return new TAdView(activity);
    }

    public void onPause() {
        resumed = false;
    }

    /**
     * Has no effect after onDestroy.
     */
    public void onResume() {
        resumed = activity != null;
    }

    public void onDestroy() {
        resumed = false;
        activity = null;
    }
}
