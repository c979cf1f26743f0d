/*
 * Lists the two supported systems, parses one from text ignoring case (null when unknown), and
 * maps each to a drawable resource id, or 0 for null or anything else.
 */
package com.almeren.types;

import com.almeren.twitterizator.R;

public enum TSystem {
    TWITTER, FACEBOOK;

    public static TSystem getSystem(String s) {
        return (s.equalsIgnoreCase(TSystem.TWITTER.toString()) ? TSystem.TWITTER :
                s.equalsIgnoreCase(TSystem.FACEBOOK.toString()) ? TSystem.FACEBOOK : null);
    }

    public static int getImageResId(TSystem system) {
        return (system == TSystem.TWITTER ? R.drawable.twitter :
                    system == TSystem.FACEBOOK ? R.drawable.facebook : 0);
    }
}
