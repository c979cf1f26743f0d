/*
 * Collects the outcome of one check: counts of new and lost friends and followers, a few sample
 * accounts for new and lost followers, and the profiles involved. Callers test canSetNewFollower
 * or canSetLostFollower before adding a sample, because the setters add without any limit.
 * getNewFollowersAccounts and getLostFollowersAccounts render the samples as text.
 */
package com.almeren.models;

import java.util.ArrayList;

public class UpdatesInfo {
    private int newFriends = 0 ;
    private int newFollowers = 0;
    private int lostFriends = 0;
    private int lostFollowers = 0;
    private ArrayList<TProfile> profiles = new ArrayList<TProfile>();
    private ArrayList<TAccount> newFollowersAccounts = new ArrayList<TAccount>();
    private ArrayList<TAccount> lostFollowersAccounts = new ArrayList<TAccount>();
    private int counterNewFollowers = 0;
    private int counterLostFollowers = 0;

    /**
     * Maximum number of sample accounts per list, enforced only through the canSet checks.
     */
    public final static int limitAccounts = 3;

    public int getNewFriends() {
        return newFriends;
    }

    public void setNewFollowersAccounts(TAccount account) {
        newFollowersAccounts.add(account);
        ++counterNewFollowers;
    }

    public boolean canSetNewFollower() {
        // Becomes false once exactly limitAccounts samples have been added.
        return counterNewFollowers != limitAccounts;
    }

    public boolean canSetLostFollower() {
        return counterLostFollowers != limitAccounts;
    }

    public void setLostFollowersAccounts(TAccount account) {
        lostFollowersAccounts.add(account);
        ++counterLostFollowers;
    }

    public String getNewFollowersAccounts() {
        return getLines(typeIds.NEW_FOLLOWERS);
    }

    public ArrayList<TProfile> getProfiles() {
        return this.profiles;
    }

    public String getLostFollowersAccounts() {
        return getLines(typeIds.LOST_FOLLOWERS);
    }

    private String getLines(typeIds id) {
        StringBuilder builder = new StringBuilder();
        ArrayList<TAccount> list = null;

        if (id == typeIds.NEW_FOLLOWERS) list = newFollowersAccounts;
        else if (id == typeIds.LOST_FOLLOWERS) list = lostFollowersAccounts;

        if (list != null) {
            for (int i=0; i<list.size(); i++) {
                TAccount account = list.get(i);
                if (i>0) builder.append(", ");
                builder.append("@" + account.screen_name);
            }
        }

        return builder.toString();
    }

    public int getNewFollowers() {
        return newFollowers;
    }

    public int getLostFriends() {
        return lostFriends;
    }

    public int getLostFollowers() {
        return lostFollowers;
    }

    public void increaseFriends() {
        ++newFriends;
    }

    public void increaseFollowers() {
        ++newFollowers;
    }

    public void increaseLostFriends() {
        ++lostFriends;
    }

    public void increaseLostFollowers() {
        ++lostFollowers;
    }

    public boolean hasChanges() {
        return getNewFriends()>0 || getNewFollowers()>0 || getLostFriends()>0 || getLostFollowers()>0;
    }

    public boolean hasChangesNotMine() {
        // Needs a nonzero new or lost follower count and at least one sample account.
        return (getNewFollowers()>0 || getLostFollowers()>0) &&  (newFollowersAccounts.size() > 0 || lostFollowersAccounts.size() > 0);
    }

    /**
     * Counts the follower changes not shown as samples. For example, 5 new and 2 lost with 3 and 2
     * samples gives 7 - 5 = 2.
     */
    public int summaryFollowersChanges() {
        return newFollowers + lostFollowers - (counterNewFollowers+counterLostFollowers);
    }

    public void addProfiles(TProfile profile) {
        // indexOf compares with equals, which TProfile does not override, so only the same
        // instance is skipped.
        if (profiles.indexOf(profile) == -1) profiles.add(profile);
    }

    private enum typeIds {NEW_FOLLOWERS, LOST_FOLLOWERS}
}
