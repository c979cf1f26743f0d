/*
 * Tab indices run in steps of one from 0 to 5. titles and ids are parallel arrays that cover only
 * the first four tabs, so RETWEETS and MENTIONS have no title entry.
 */
package com.almeren.types;

public class Tabs {
    public static int FOLLOWERS = 0;
    public static int FRIENDS = FOLLOWERS + 1;
    public static int FRIENDSHIP = FRIENDS + 1;
    public static int RTMENTIONS = FRIENDSHIP + 1;
    public static int RETWEETS = RTMENTIONS + 1;
    public static int MENTIONS = RETWEETS + 1;

    public static final String[] titles = new String[]{ "FOLLOWERS", "FRIENDS", "FRIENDSHIP", "RETWEETS AND MENTIONS" };

    public static final int[] ids = new int[]{ FOLLOWERS, FRIENDS, FRIENDSHIP, RTMENTIONS };
}
