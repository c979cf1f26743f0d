/*
 * Models a user account as seen by a profile: its network id, names, counts, images, location, and
 * the profile's friend and follower flags for it. Rows are read from and written to
 * Twitterizator.db. The static getters load a row, then setProfileAccountRelation overlays
 * is_friend and is_follower from the profile-account relation table. updateUser refreshes a stale
 * account through twitter4j by passing the user to saveAccount, which fills the fields with
 * fillAccount, adds the latest status' coordinates and saves. A second fillAccount fills the same
 * fields from a Facebook Graph JSON object.
 */
package com.almeren.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;

import com.almeren.twitterizator.ErrorHandler;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.TOperation;
import com.almeren.types.TSystem;
import com.almeren.utils.JPeriod;
import com.almeren.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.GeoLocation;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TAccount {
    // Age in milliseconds after which user info is rechecked
    private static final long TTL = 1440000L;

    /**
     * Network user id, set by fillAccount from user.getId() or from the JSON id.
     */
    public long id=0;
    public boolean isFriend = false;
    public boolean isFollower = false;
    public String screen_name;
    public String name;
    public String description;
    public int countFriends=0;
    public int countFollowers=0;
    public long accountId=0;
    /**
     * Time of the last refresh, read by shouldBeUpdated and needUpdate; within this class only
     * setTs writes it, and 0 means unset.
     */
    public long ts=0;
    public String avatar;
    public String profile_background;
    public long countTweets;
    /**
     * Local row id returned by save, 0 until then; it keys the relation lookup and relationPeriod.
     */
    private long recordId = 0;
    private Context context;
    private TProfile profile;
    private String location;
    private double latitude;
    private double longitude;
    private TSystem system;
    /**
     * Message set by updateUser when the Twitter call fails; null otherwise.
     */
    private String error;

    public TAccount() {}

    public TAccount(
            long id,
            TSystem system,
            String screen_name,
            String name,
            String image,
            String description,
            boolean isFriend,
            boolean isFollower,
            int countFriends,
            int countFollowers,
            String profile_background,
            long countTweets,
            String location,
            double latitude,
            double longitude
    ) {
        this.id = id;
        this.screen_name = screen_name;
        this.name = name;
        this.description = description;
        this.isFriend = isFriend;
        this.isFollower = isFollower;
        this.countFriends = countFriends;
        this.countFollowers = countFollowers;
        this.avatar = image;
        this.profile_background = profile_background;
        this.countTweets = countTweets;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.system = system;
        // The profile comes from the global Twitterizator.profile, not from a parameter.
        this.profile = Twitterizator.profile;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProfile(TProfile profile) {
        this.profile = profile;
    }

    public void setAccountId(long id) {
        this.accountId = id;
    }

    public void setRecordId(long id) {
        this.recordId = id;
    }

    public void setScreenName(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public void setFollower(boolean isFollower) {
        this.isFollower = isFollower;
    }

    public void setCountFriends(int countFriends) {
        this.countFriends = countFriends;
    }

    public void setCountFollowers(int countFollowers) {
        this.countFollowers = countFollowers;
    }

    public void setIsFollower(boolean isFollower) {
        this.isFollower = isFollower;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public long getRecordId() {
        return this.recordId;
    }

    public TSystem getSystem() {
        return this.system;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public void setAvatar(String url) {
        this.avatar = url;
    }

    public String getProfile_background() {
        return this.profile_background;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * A null or empty URL is replaced by a fixed default header image, so the field is non-empty
     * after this setter.
     */
    public void setProfile_background(String url) {
        if (url == null || url.length() == 0) {
            url = "https://twimg0-a.akamaihd.net/a/1352758754/t1/img/grey_header_web.png";
        }

        this.profile_background = url;
    }

    public long getCountTweets() {
        return this.countTweets;
    }

    public void setCountTweets(long value) {
        this.countTweets = value;
    }

    /**
     * Replaces every "normal" in the URL, so "a_normal.jpg" becomes "a_bigger.jpg"; avatar must be
     * non-null.
     */
    public String getBiggerAvatar() {
        return this.avatar.replace("normal", "bigger");
    }

    /**
     * Drops "_normal", so "a_normal.jpg" becomes "a.jpg"; avatar must be non-null.
     */
    public String getOriginalAvatar() {
        return this.avatar.replace("_normal", "");
    }

    /**
     * Writes every field along with context and profile, and keeps the returned row id; ts is not
     * among the values written.
     */
    public void save() {
        this.recordId = Twitterizator.db.saveAccount(
                this.context,
                this.id,
                this.screen_name,
                this.name,
                this.avatar,
                this.profile_background,
                this.description,
                this.isFriend,
                this.isFollower,
                this.countFriends,
                this.countFollowers,
                this.countTweets,
                this.location,
                this.latitude,
                this.longitude,
                this.profile
        );
    }

    /**
     * Loads by network id within the profile and, when a row is found, overlays the relation
     * flags.
     */
    public static TAccount getAccount(TProfile profile, long id) {
        TAccount account = Twitterizator.db.getAccount(profile, id);
        if (account != null) account.setProfileAccountRelation();

        return account;
    }

    /**
     * Reads the relation row for recordId and profile; with no row the flags keep their current
     * values. Returns this so calls can chain.
     */
    public TAccount setProfileAccountRelation() {
        Cursor cursor = Twitterizator.db.getProfileAccountRelation(getRecordId(), profile);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isFollower = cursor.getInt(cursor.getColumnIndex("is_follower")) == 1;
                isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) == 1;
            }
            cursor.close();
        }

        return this;
    }

    /**
     * Passes a null profile and applies no relation flags.
     */
    public static TAccount getAccountById(long id) {
        return Twitterizator.db.getAccountById(null, id);
    }

    public static TAccount getAccountById(TProfile profile, long id) {
        TAccount account = Twitterizator.db.getAccountById(profile, id);
        if (account != null) account.setProfileAccountRelation();

        return account;
    }

    public static TAccount getAccount(TProfile profile, String screen_name) {
        TAccount account = Twitterizator.db.getAccount(profile, screen_name);
        if (account != null) account.setProfileAccountRelation();

        return account;
    }

    public static TAccount getRandomAccount() {
        return Twitterizator.db.getAccount(Twitterizator.profile).setProfileAccountRelation();
    }

    public Spannable getLogin() {
        String at = "@" + this.screen_name;
        Spannable string = new Spannable.Factory().newSpannable(at);
        string.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return string;
    }

    /**
     * True with no screen name, or when more than TTL has passed since ts. For example, a ts
     * 2000000 ms before now exceeds 1440000 and gives true.
     */
    public boolean shouldBeUpdated() {
        return screen_name == null || System.currentTimeMillis() - ts > TTL;
    }

    /**
     * Returns the cached account when it exists and is fresh. Otherwise it fetches the user by id
     * when id > 0, else by screen name, and saves it. On failure the returned account, possibly a
     * new empty one, carries the message in getError().
     */
    public static TAccount updateUser(Context context, TProfile profile, long id, String screenName) {
        Twitter twitter = Utils.getTwitter(context, profile);
        TAccount account = Twitterizator.db.getAccount(profile, id);
        if (account == null) {
            account = new TAccount();
        } else {
            Log.i("checker", "account is not null");
            if (!account.shouldBeUpdated()) {
                Log.i("checker", "account doesn't should be updated");
                return account;
            }
        }

        try {
            User user;
            if (id > 0) user = twitter.showUser(id);
            else user = twitter.showUser(screenName);

            // account is non-null here, so the id argument of 0 is not used.
            account = saveAccount(context, profile, user, account, 0);
        } catch (TwitterException e) {
            // These two error codes also mark the stored account row disabled by its network id.
            if (e.getErrorCode() == 34 || e.getErrorCode() == 63) account.disable();
            account.error = ErrorHandler.twitterException(context, e);
        }

        return account;
    }

    private void disable() {
        Twitterizator.db.accountDisable(id, true);
    }

    /**
     * With no account and id 0 it returns null; with no account and a nonzero id it loads by id or
     * starts a new one. Coordinates are set only when the user has a latest status with a
     * geolocation, otherwise the previous values stay. The account is then saved and returned.
     */
    public static TAccount saveAccount(Context context, TProfile profile, User user, TAccount account, long id) {
        if (account == null) {
            if (id == 0) return null;

            account = Twitterizator.db.getAccount(profile, id);
            if (account == null) account = new TAccount();
        }

        account = fillAccount(account, profile, user);

        Status status = user.getStatus();
        GeoLocation location = null;
        if (status != null) location = status.getGeoLocation();
        if (location != null) {
            account.setLatitude(location.getLatitude());
            account.setLongitude(location.getLongitude());
        }

        account.save();

        return account;
    }

    /**
     * Copies the Twitter user's fields into account; a missing banner falls back to the default in
     * setProfile_background. The relation lookup at the end uses the current recordId, which is 0
     * for a new TAccount.
     */
    public static TAccount fillAccount(TAccount account, TProfile profile, User user) {
        Log.i("checker", user.getProfileImageURL().toString());
        String avatar = user.getProfileImageURL().toString();
        account.setId(user.getId());
        account.setSystem(profile.system);
        account.setScreenName(user.getScreenName());
        account.setName(user.getName());
        account.setCountFollowers(user.getFollowersCount());
        account.setCountFriends(user.getFriendsCount());
        account.setAvatar(avatar);
        account.setDescription(user.getDescription());
        account.setProfile_background(user.getProfileBannerMobileRetinaURL());
        account.setCountTweets(user.getStatusesCount());
        account.setLocation(user.getLocation());
        account.setProfile(profile);
        account.setProfileAccountRelation();

        return account;
    }

    /**
     * A null isFriend or isFollower leaves that flag as it is. id, name and username must be
     * present, or getLong and getString throw JSONException. cover, picture and location are read
     * only when present, at cover.source, picture.data.url and location.name.
     */
    public static TAccount fillAccount(
            TAccount account,
            TProfile profile,
            JSONObject fAccount,
            Boolean isFriend,
            Boolean isFollower
    ) throws JSONException {
        Long accountId = fAccount.getLong("id");
        if (isFollower != null) account.setIsFollower(isFollower);
        if (isFriend != null) account.setIsFriend(isFriend);
        account.setProfile(profile);
        account.setSystem(profile.system);
        account.setId(accountId);
        account.setName(fAccount.getString("name"));
        account.setScreenName(fAccount.getString("username"));
        if (!fAccount.isNull("cover")) {
            account.setProfile_background(fAccount.getJSONObject("cover").getString("source"));
        }
        if (!fAccount.isNull("picture")) {
            account.setAvatar(fAccount.getJSONObject("picture").getJSONObject("data").getString("url"));
        }
        if (!fAccount.isNull("location")) {
            account.setLocation(fAccount.getJSONObject("location").getString("name"));
        }
        // A stored relation row overrides the isFriend and isFollower arguments set above.
        account.setProfileAccountRelation();

        return account;
    }

    public void setSystem(TSystem system) {
        this.system = system;
    }

    public String getError() {
        return error;
    }

    /**
     * True when the account was never saved, when ts is unset, or when at least TTL has passed.
     * Unlike shouldBeUpdated, it checks recordId instead of screen_name and uses >=.
     */
    public boolean needUpdate() {
        return (recordId == 0 || ts == 0 || (ts > 0 && System.currentTimeMillis() - ts >= TTL));
    }

    /**
     * Follower-only accounts use the NEW_FOLLOWER period and friend-only ones the NEW_FRIEND
     * period, both read for the global profile and this recordId.
     */
    public String getRelationDate() {
        long relationTs = -1;
        if (isFollower && !isFriend) {
            relationTs = Twitterizator.db.relationPeriod(Twitterizator.profile, recordId, TOperation.OperationTypes.NEW_FOLLOWER);
        } else if (!isFollower && isFriend) {
            relationTs = Twitterizator.db.relationPeriod(Twitterizator.profile, recordId, TOperation.OperationTypes.NEW_FRIEND);
        }

        // relationTs stays -1 for other cases, and any relationTs of 0 or less gives an empty string.
        return relationTs > 0 ? new JPeriod(relationTs).getDifference() : "";
    }
}
