/*
 * Holds one stored profile: local id, network account id, token and secret, system, screen name
 * and enabled flag. Both constructors fill the fields from the profile row through bindProfile.
 * getInstance keeps one shared instance built from the id in Preferences, and save writes the
 * fields back and keeps the returned id.
 */
package com.almeren.models;

import android.content.Context;
import android.database.Cursor;

import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.TSystem;
import com.almeren.utils.Preferences;

import twitter4j.AccountTotals;

public class TProfile {
    public long id = 0;
    public long accountId;
    public String token;
    public String tokenSecret;
    public AccountTotals stats;
    public boolean enabled;
    public String screenName;
    /**
     * Shared instance; getInstance creates it once, and later calls ignore their context.
     */
    public static TProfile self;
    public TSystem system;

    public TProfile(long id) {
        bindProfile(id);
    }

    public TProfile(Context context) {
        // The stored id is cast to int before use.
        this.id = (int)Preferences.getProfileId(context);
        bindProfile(this.id);
    }

    public static TProfile getInstance(Context context) {
        if (self == null) self = new TProfile(context);

        return self;
    }

    public static TProfile getProfile(long accountId, TSystem system) {
        return Twitterizator.db.getProfile(accountId, system);
    }

    public void save() {
        // The current id is sent, then replaced by the row id the db returns.
        id = Twitterizator.db.updateProfile(
                id,
                accountId,
                screenName,
                token,
                tokenSecret,
                system,
                enabled
        );
    }

    /**
     * With no row, the fields keep their defaults and id keeps any value already set. Columns map
     * _id to id, id to accountId and secret to tokenSecret.
     */
    private void bindProfile(long profileId) {
        Cursor cursor = Twitterizator.db.getProfile(profileId);
        if (cursor != null && cursor.moveToFirst()) {
            this.id = cursor.getInt(cursor.getColumnIndex("_id"));
            this.accountId = cursor.getLong(cursor.getColumnIndex("id"));
            this.token = cursor.getString(cursor.getColumnIndex("token"));
            this.tokenSecret = cursor.getString(cursor.getColumnIndex("secret"));
            this.system = TSystem.getSystem(cursor.getString(cursor.getColumnIndex("system")));
            this.screenName = cursor.getString(cursor.getColumnIndex("screen_name"));
            this.enabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
        }
        if (cursor != null) cursor.close();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }
}
