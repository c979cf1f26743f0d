/*
 * Content types that can be derived from a tab index or from a name. Only the first three tabs map
 * to a type, and any other index gives null.
 */
package com.almeren.types;

public enum Types{
    FRIENDS, FOLLOWERS, FRIENDSHIP, RETWEETS, MENTIONS, NOTIFICATIONS;

    public static Types fromTabs(int tab) {
        return (tab == Tabs.FOLLOWERS ? Types.FOLLOWERS:
                tab == Tabs.FRIENDS ? Types.FRIENDS:
                tab == Tabs.FRIENDSHIP ? Types.FRIENDSHIP : null);
    }

    /**
     * The match is exact and case-sensitive. NOTIFICATIONS is never returned, so its name, any
     * unknown string and null all give null.
     */
    public static Types get(String str) {
        return (Types.FRIENDS.toString().equals(str) ? Types.FRIENDS :
                Types.FOLLOWERS.toString().equals(str) ? Types.FOLLOWERS :
                        Types.FRIENDSHIP.toString().equals(str) ? Types.FRIENDSHIP :
                        Types.RETWEETS.toString().equals(str) ? Types.RETWEETS :
                        Types.MENTIONS.toString().equals(str) ? Types.MENTIONS: null);
    }
}
