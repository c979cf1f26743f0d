/*
 * Maps a filter choice to one of its constants, either from a numeric list position or from a
 * stored constant name, and falls back to NONE for anything it does not recognise.
 */
package com.almeren.types;

public enum Filters {
    NONE, LAST_UPDATE, ALL, FRIENDSHIP, FOLLOWERS, FRIENDS, NEW_FOLLOWERS, NEW_FRIENDS, LOST_FOLLOWERS, LOST_FRIENDS, SUGGESSTIONS;

    /**
     * Positions 2 to 10 return the constant whose ordinal equals the position, for example 6 gives
     * NEW_FOLLOWERS. Positions 0 and 1, negatives and anything above 10 give NONE, so this
     * overload never returns LAST_UPDATE.
     */
    public static Filters get(int position) {
        switch (position) {
            case 2:
                return Filters.ALL;
            case 3:
                return Filters.FRIENDSHIP;
            case 4:
                return Filters.FOLLOWERS;
            case 5:
                return Filters.FRIENDS;
            case 6:
                return Filters.NEW_FOLLOWERS;
            case 7:
                return Filters.NEW_FRIENDS;
            case 8:
                return Filters.LOST_FOLLOWERS;
            case 9:
                return Filters.LOST_FRIENDS;
            case 10:
                return Filters.SUGGESSTIONS;
            default:
                return Filters.NONE;
        }
    }

    /**
     * The match is exact and case-sensitive against the constant names. A null name matches
     * nothing, because equals(null) is false, and gives NONE. The texts "LAST_UPDATE" and "NONE"
     * also give NONE.
     */
    public static Filters get(String name) {
        return (ALL.toString().equals(name) ? Filters.ALL :
                FRIENDSHIP.toString().equals(name) ? Filters.FRIENDSHIP :
                        SUGGESSTIONS.toString().equals(name) ? Filters.SUGGESSTIONS :
                                FOLLOWERS.toString().equals(name) ? Filters.FOLLOWERS :
                                        FRIENDS.toString().equals(name) ? Filters.FRIENDS :
                                                NEW_FOLLOWERS.toString().equals(name) ? Filters.NEW_FOLLOWERS :
                                                        NEW_FRIENDS.toString().equals(name) ? Filters.NEW_FRIENDS :
                                                                LOST_FOLLOWERS.toString().equals(name) ? Filters.LOST_FOLLOWERS :
                                                                        LOST_FRIENDS.toString().equals(name) ? Filters.LOST_FRIENDS : Filters.NONE);
    }
}
