// Stand-in for the ad banner: ad services are not rebuilt here, so this shows no ad and its
// lifecycle calls have nothing to do.
package com.almeren.twitterizator;

import android.app.Activity;

/**
 * The banner slot of a screen. It is never added to a layout and loads nothing.
 */
public class TAdView {
    public static TAdView instance(Activity activity) {
        return new TAdView();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
