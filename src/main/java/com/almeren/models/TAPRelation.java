/*
 * Loads the relation row between an account and a profile, which holds the friend and follower
 * flags, and creates one with both flags false when none exists. Setters change only the in-memory
 * flags until save writes them through createProfileAccountRelation and keeps the returned id.
 */
package com.almeren.models;

import android.database.Cursor;

import com.almeren.twitterizator.Twitterizator;

public class TAPRelation {
    private boolean isFriend = false;
    private boolean isFollower = false;
    private TProfile profile;
    private long accountId;
    private long recordId;

    public TAPRelation(long accountId, TProfile profile) {
        this.accountId = accountId;
        this.profile = profile;
        init();
    }

    private void init() {
        // An accountId of 0 or less skips the database, leaving both flags false and recordId 0.
        if (accountId > 0) {
            Cursor cursor = Twitterizator.db.getProfileAccountRelation(accountId, profile);

            if (cursor != null) {
                if (cursor.moveToFirst()){
                    isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) == 1;
                    isFollower = cursor.getInt(cursor.getColumnIndex("is_follower")) == 1;
                    recordId = cursor.getLong(cursor.getColumnIndex("_id"));
                } else {
                    recordId = Twitterizator.db.createProfileAccountRelation(accountId, profile, isFriend, isFollower);
                }
                cursor.close();
            }
        }
    }

    public void save() {
        recordId = Twitterizator.db.createProfileAccountRelation(accountId, profile, isFriend, isFollower);
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public boolean isFollower() {
        return isFollower;
    }

    public void setFollower(boolean isFollower) {
        this.isFollower = isFollower;
    }

    public long getRecordId() {
        return recordId;
    }
}
