/*
 * Wraps a DB helper behind one shared instance and turns typed requests from the rest of the app
 * into SQL over tables such as profiles, accounts, accounts_profiles, operations, statistic,
 * status_statistic, search, campaign and friendship_statistic. Most tables carry a profile_id, and
 * many save methods follow one pattern: look the row up, update it when found, insert it
 * otherwise, and return its _id. Time windows come from TPeriod, built with the stored context,
 * and are applied as inclusive BETWEEN bounds on ts columns. Methods returning a Cursor hand it to
 * the caller to close; the others close their own cursors.
 */
package com.almeren.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.almeren.models.TAPRelation;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.models.TStatus;
import com.almeren.twitterizator.TLog;
import com.almeren.twitterizator.TPeriod;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.twitterizator.campaign.CRequest;
import com.almeren.twitterizator.campaign.CStatus;
import com.almeren.twitterizator.campaign.CTag;
import com.almeren.twitterizator.campaign.Campaign;
import com.almeren.twitterizator.campaign.CampaignTarget;
import com.almeren.types.Filters;
import com.almeren.types.Subtypes;
import com.almeren.types.TOperation;
import com.almeren.types.TSystem;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import twitter4j.GeoLocation;
import twitter4j.Status;
import twitter4j.User;

public class DBManager {
    /**
     * The one shared instance handed out by inst(); it is created on first use and is not reset by
     * onDestroy().
     */
    private static DBManager sSelf;
    /**
     * Context captured at construction; each TPeriod built in this class is given it.
     */
    private Context context;
    /**
     * Helper that runs the SQL; onDestroy() sets it to null, and the other methods dereference it
     * without a check.
     */
    private DB db;
    /**
     * When true, many of the query builders log their final SQL under the tag "checker" before
     * running it.
     */
    private boolean showQueries = false;

    private DBManager(Context context) {
        db = new DB(context);
        this.context = context;
    }

    /**
     * Lazily creates the singleton; only the context of the first call is kept, and the argument
     * of later calls is ignored.
     */
    public static DBManager inst(Context context) {
        if (sSelf == null) sSelf = new DBManager(context);
        return sSelf;
    }

    /**
     * The transaction calls pass straight through to the helper; pairing and ordering them is up
     * to the caller.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    /**
     * Releases the helper once; a second call returns early because db is already null.
     */
    public void onDestroy() {
        if (db == null) return;
        db.onDestroy();
        db = null;
    }

    public int getCountProfiles() {
        int result = 0;
        // Yields 0 when the count query returns no row.
        Cursor cursor = db.getCursor("SELECT COUNT(*) FROM profiles");
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Counts this profile's accounts whose relation flags match type, skipping disabled accounts;
     * with a periodType other than NONE it also limits ts to the TPeriod window built from
     * periodType and count.
     */
    public int getCountAccounts(TProfile profile, Types type, PeriodTypes periodType, int count) {
        int result = 0;

        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM accounts_profiles");
        query.append(" INNER JOIN accounts ON accounts._id = accounts_profiles.user_id");
        query.append(" WHERE ");
        // FOLLOWERS and FRIENDS each test a single flag, while FRIENDSHIP requires both flags on
        // the same relation row.
        if (type == Types.FOLLOWERS) {
            query.append("is_follower = 1");
        } else if (type == Types.FRIENDS) {
            query.append("is_friend = 1");
        } else if (type == Types.FRIENDSHIP) {
            query.append("is_follower = 1 AND is_friend = 1");
        }
        query.append(" AND (disabled IS NULL OR disabled = 0) ");
        query.append(" AND profile_id = " + profile.id);

        // NONE means no time limit, so no TPeriod is built at all.
        if (periodType != PeriodTypes.NONE) {
            TPeriod period = new TPeriod(context, periodType, count);
            query.append(" AND ts BETWEEN " + period.getBeginPeriod() + " AND " + period.getEndPeriod());
        }
        if (showQueries) Log.i("checker", query.toString());
        Cursor cursor = db.getCursor(query.toString());
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * **************************
     * PROFILES SECTION
     * *************************
     */
    public Cursor getProfiles() {
        // Returns the profiles cursor already positioned on its first row, or null when the table
        // is empty; a non-null result must be closed by the caller.
        Cursor cursor = db.getCursor("profiles", null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Upserts a profile row keyed by _id: enabled is always written, the other columns only when
     * given (accountId above 0, non-null strings), so an update leaves omitted columns as they
     * were. Returns _id unchanged on update, or the new row id when no row had that _id, e.g. when
     * _id is 0.
     */
    public long updateProfile(long _id, long accountId, String screenName, String token, String secret, TSystem system, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        if (accountId > 0) values.put("id", accountId);
        if (screenName != null) values.put("screen_name", screenName);
        if (system != null) values.put("system", system.toString());
        if (token != null) values.put("token", token);
        if (secret != null) values.put("secret", secret);

        Cursor cursor = db.getCursor("profiles", "_id=" + _id, null);
        if (cursor.moveToFirst()) {
            db.update("profiles", values, cursor.getLong(cursor.getColumnIndex("_id")));
        } else {
            _id = db.insert("profiles", values);
        }
        cursor.close();
        return _id;
    }

    /**
     * **************************
     * ACCOUNT SECTION
     * *************************
     */
    public TAccount getAccount(TProfile profile, long user_id) {
        // a.user_id is the network user id, not the local _id; because of the join, an account
        // with no relation row for this profile is not found and null is returned.
        String where = " WHERE a.user_id = " + user_id;
        where += " AND p.profile_id = " + profile.id;
        Cursor cursor = db.getCursor("SELECT a.* FROM accounts a " +
                " INNER JOIN accounts_profiles p ON p.user_id = a._id" + where);
        TAccount account = null;
        if (cursor.moveToFirst()) {
            account = getAccountData(profile, cursor);
        }
        cursor.close();
        return account;
    }

    /**
     * Same as the user-id lookup but keyed by the local accounts._id, again only when the account
     * is linked to this profile.
     */
    public TAccount getAccountById(TProfile profile, long recordId) {
        StringBuilder query = new StringBuilder("SELECT a.* FROM accounts a ");
        query.append(" INNER JOIN accounts_profiles p ON p.user_id = a._id");
        query.append(" WHERE a._id = " + recordId);
        query.append(" AND p.profile_id = " + profile.id);
        if (showQueries) Log.i("checker", query.toString());
        Cursor cursor = db.getCursor(query.toString());
        TAccount account = null;
        if (cursor.moveToFirst()) {
            account = getAccountData(profile, cursor);
        }
        cursor.close();
        return account;
    }

    /**
     * Finds a linked account by screen name; a null name becomes the text "null" through
     * String.valueOf and is searched as such.
     */
    public TAccount getAccount(TProfile profile, String screenName) {
        StringBuilder query = new StringBuilder("SELECT a.* FROM accounts a ");
        query.append(" INNER JOIN accounts_profiles p ON p.user_id = a._id");
        // quotes are doubled so the name can't break out of the SQL literal
        query.append(" WHERE a.screen_name = '" + String.valueOf(screenName).replace("'", "''") + "'");
        query.append(" AND p.profile_id = " + profile.id);
        if (showQueries) Log.i("checker", query.toString());
        Cursor cursor = db.getCursor(query.toString());
        TAccount account = null;
        if (cursor.moveToFirst()) {
            account = getAccountData(profile, cursor);
        }
        cursor.close();
        return account;
    }

    public TAccount getAccount(TProfile profile) {
        // Takes the first row of accounts with no profile filter at all and wraps it with the
        // given profile; null when accounts is empty.
        Cursor cursor = db.getCursor("accounts", "", null, null);
        TAccount account = null;
        if (cursor.moveToFirst()) {
            account = getAccountData(profile, cursor);
        }
        cursor.close();
        return account;
    }

    public Cursor getProfileAccountRelation(long userId, TProfile profile) {
        // Returns the relation rows of this account and profile, unpositioned; the caller closes
        // the cursor.
        return db.getCursor("accounts_profiles", "user_id = " + userId + " AND profile_id = " + profile.id, null);
    }

    /**
     * create a relation between an account and this profile
     *
     * @return The relation ID
     */
    public long createProfileAccountRelation(long userId, TProfile profile, boolean isFriend, boolean isFollower) {
        // The same values serve both branches below, so an update rewrites both flags as well as
        // the two ids.
        ContentValues accountsProfiles = new ContentValues();
        accountsProfiles.put("user_id", userId);
        accountsProfiles.put("profile_id", profile.id);
        accountsProfiles.put("is_follower", isFollower);
        accountsProfiles.put("is_friend", isFriend);

        long _id;
        // The existing relation is looked up through the static Twitterizator.db reference rather
        // than this instance's own method; the first matching row is updated, otherwise a new row
        // is inserted and its id returned.
        Cursor cursor = Twitterizator.db.getProfileAccountRelation(userId, profile);
        if (cursor.moveToFirst()) {
            _id = cursor.getLong(cursor.getColumnIndex("_id"));
            db.update("accounts_profiles", accountsProfiles, _id);
        } else {
            _id = db.insert("accounts_profiles", accountsProfiles);
        }
        cursor.close();
        return _id;
    }


    /**
     * Builds a TAccount from the current row of an accounts cursor without moving it; the friend
     * and follower flags are not read from this cursor but from a TAPRelation made from the row's
     * _id and the profile.
     */
    private TAccount getAccountData(TProfile profile, Cursor cursor) {
        long recordId = cursor.getLong(cursor.getColumnIndex("_id"));

        TAPRelation relation = new TAPRelation(recordId, profile);
        TAccount account = new TAccount(cursor.getLong(cursor.getColumnIndex("user_id")),
                TSystem.getSystem(cursor.getString(cursor.getColumnIndex("system"))),
                cursor.getString(cursor.getColumnIndex("screen_name")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("avatar")),
                cursor.getString(cursor.getColumnIndex("description")),
                relation.isFriend(),
                relation.isFollower(),
                cursor.getInt(cursor.getColumnIndex("count_friends")),
                cursor.getInt(cursor.getColumnIndex("count_followers")),
                cursor.getString(cursor.getColumnIndex("profile_banner")),
                cursor.getLong(cursor.getColumnIndex("count_tweets")),
                cursor.getString(cursor.getColumnIndex("location")),
                cursor.getDouble(cursor.getColumnIndex("latitude")),
                cursor.getDouble(cursor.getColumnIndex("longitude")));


        // The profile, local row id and stored ts travel on the account so that later saves can
        // target this same row.
        account.setProfile(profile);
        account.setRecordId(recordId);

        account.setTs(cursor.getLong(cursor.getColumnIndex("ts")));

        return account;
    }


    public String getAccountAvatar(long userId) {
        // Reads the avatar of the first account row with this network user id and a non-empty
        // screen name, from any profile; null when none matches.
        Cursor cursor = db.getCursor("accounts", "user_id = " + userId + " AND screen_name != ''", null);
        String avatar = null;
        if (cursor.moveToFirst()) {
            avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        }
        cursor.close();
        return avatar;
    }

    /**
     * saves an account and its relation to the profile.
     *
     * @return record ID in accounts table
     */
    public long saveAccount(Context context,
                            long user_id,
                            String screen_name,
                            String name,
                            String iconURL,
                            String bannerURL,
                            String description,
                            boolean isFriend,
                            boolean isFollower,
                            int friendsCount,
                            int followersCount,
                            long statusesCount,
                            String location,
                            double latitude,
                            double longitude,
                            TProfile profile) {
        long recordId = 0;
        ContentValues contentValues = new ContentValues();
        // user_id and system are always written; the other columns depend on the checks below.
        contentValues.put("user_id", user_id);
        contentValues.put("system", profile.system.toString());
        // Counts are written only when above 0 and strings only when non-null, so an update with
        // missing data keeps the stored values instead of blanking them.
        if (followersCount > 0) contentValues.put("count_followers", followersCount);
        if (iconURL != null) contentValues.put("avatar", iconURL);
        if (friendsCount > 0) contentValues.put("count_friends", friendsCount);
        if (description != null) contentValues.put("description", description);
        if (statusesCount > 0) contentValues.put("count_tweets", statusesCount);
        if (bannerURL != null) contentValues.put("profile_banner", bannerURL);
        if (screen_name != null) contentValues.put("screen_name", screen_name);
        if (name != null) contentValues.put("name", name);
        if (location != null) contentValues.put(DB.LOCATION, location);
        // Coordinates are written as a pair unless both are exactly 0: (0, 12.5) is stored, (0, 0)
        // is not.
        if (latitude != 0 || longitude != 0) {
            contentValues.put(DB.LATITUDE, latitude);
            contentValues.put(DB.LONGITUDE, longitude);
        }


        // check if account already exists
        TAccount existAccount = getAccount(profile, user_id);
        // Existence is tested through getAccount(profile, user_id), which needs a relation row for
        // this profile; an account stored only under another profile is therefore inserted again
        // as a separate row.
        if (existAccount != null) {
            recordId = existAccount.getRecordId();
            db.update("accounts", contentValues, recordId);
        } else {
            // ts is set only on insert, so it keeps the time the account row was first stored.
            contentValues.put("ts", Calendar.getInstance().getTimeInMillis());
            recordId = db.insert("accounts", contentValues);

            existAccount = getAccount(profile, user_id);
        }

        // Both paths end by saving a TAPRelation for recordId and profile carrying the given
        // follower and friend flags; recordId is what the method returns.
        TAPRelation relation = new TAPRelation(recordId, profile);
        relation.setFollower(isFollower);
        relation.setFriend(isFriend);
        relation.save();
        return recordId;
    }


    private long isRecordExist(String table, String recordId) {
        long _oneId = 0;
        try {
            Cursor cursor = db.getCursor(table, "_id='" + recordId + "'", null);
            if (cursor.moveToFirst()) _oneId = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _oneId;
    }

    /**
     * **************************
     * OPERATIONS SECTION
     * *************************
     */
    public Cursor getAccounts(TProfile profile, TOperation.OperationTypes type,
                              int limit,
                              long idMin,
                              String sortBy,
                              PeriodTypes period,
                              int count,
                              boolean friendship) {

        // Lists distinct accounts of this profile that have an operation of the given type inside
        // the TPeriod window, skipping disabled ones. idMin pages backwards: with the default
        // order, passing the smallest _id of the last page, say 120, makes the next page start at
        // 119 and below.
        TPeriod periods = new TPeriod(context, period, count);
        StringBuilder sql = new StringBuilder();
        // An empty or null sortBy falls back to newest local id first, the order the idMin paging
        // assumes; any other value is pasted into ORDER BY as given.
        if (sortBy == null || sortBy.length() == 0) sortBy = "accounts._id DESC ";

        // DISTINCT collapses the repeated rows an account gets when it has several matching
        // operations.
        sql.append("SELECT DISTINCT accounts.* FROM accounts ");
        sql.append(" INNER JOIN operations ON operations.user_id = accounts._id");
        sql.append(" INNER JOIN accounts_profiles ON accounts._id = accounts_profiles.user_id");
        sql.append(" WHERE type = '" + type.toString() + "'");
        sql.append(" AND (disabled IS NULL OR disabled = 0)");
        sql.append(" AND operations.ts BETWEEN " + periods.getBeginPeriod() + " AND " + periods.getEndPeriod());

        // restrict accounts to only profile's ones
        sql.append(" AND accounts_profiles.profile_id = " + profile.id);

        if (idMin != 0) sql.append(" AND accounts._id < " + idMin);

        // With friendship set, each type also checks that the current relation agrees with the
        // operation, e.g. a LOST_FOLLOWER account is kept only while is_follower is still 0.
        if (type == TOperation.OperationTypes.LOST_FOLLOWER && friendship) sql.append(" AND is_follower = 0");
        if (type == TOperation.OperationTypes.NEW_FOLLOWER && friendship) sql.append(" AND is_follower = 1");
        if (type == TOperation.OperationTypes.LOST_FRIEND && friendship) sql.append(" AND is_friend = 0");
        if (type == TOperation.OperationTypes.NEW_FRIEND && friendship) sql.append(" AND is_friend = 1");


        String query = sql.toString() + " ORDER BY " + sortBy;
        // A limit of 0 or less means no LIMIT clause.
        if (limit > 0) query += " LIMIT " + limit;
        if (showQueries) Log.d("checker", query);

        return db.getCursor(query);
    }

    public Cursor getAccounts(TProfile profile, Filters filter,
                              int limit,
                              long idMin,
                              String sortBy,
                              Updates curUpdate,
                              boolean friendship) {
        // The WHERE text is collected separately so the operations join can be added to the FROM
        // part only when a filter or curUpdate needs it. The period here comes from
        // TPeriod(context) with no explicit type or count.
        StringBuilder sql = new StringBuilder();
        StringBuilder where = new StringBuilder();
        TPeriod periods = new TPeriod(context);
        String joinOperations = " INNER JOIN operations ON operations.user_id = accounts._id";
        String periodString = " AND operations.ts BETWEEN " + periods.getBeginPeriod() + " AND " + periods.getEndPeriod();
        // Records whether operations is already joined, so the curUpdate step below does not
        // append the same join a second time.
        boolean operationsJoined = false;


        sql.append("SELECT DISTINCT accounts.* FROM accounts ");
        sql.append(" INNER JOIN accounts_profiles ON accounts._id = accounts_profiles.user_id");

        if (sortBy == null || sortBy.length() == 0) sortBy = "accounts._id DESC ";

        // restrict accounts to only profile's ones
        where.append("accounts_profiles.profile_id = '" + profile.id + "' ");
        where.append(" AND (disabled IS NULL OR disabled = 0)");

        // OFFSET
        if (idMin != 0) where.append(" AND accounts._id < " + idMin + " ");

        // FRIENDSHIP needs both flags; FOLLOWERS keeps rows with is_friend = 1 and FRIENDS rows
        // with is_follower = 1, and with friendship set each also requires the other flag to be 0.
        // The NEW_ and LOST_ filters join operations, limit its ts to the period, match the
        // operation type and check that the current flag agrees. Any other value, null included,
        // keeps accounts with at least one of the two flags.
        if (filter == Filters.FRIENDSHIP) {
            where.append(" AND is_friend = 1 AND is_follower = 1");
        } else if (filter == Filters.FOLLOWERS) {
            where.append(friendship ? " AND is_follower = 0" : "");
            where.append(" AND is_friend = 1 ");
        } else if (filter == Filters.FRIENDS) {
            where.append(friendship ? " AND is_friend = 0" : "");
            where.append(" AND is_follower = 1 ");
        } else if (filter == Filters.NEW_FOLLOWERS) {
            operationsJoined = true;
            sql.append(joinOperations);
            where.append(periodString);
            where.append(" AND is_follower = 1");
            where.append(" AND type='" + TOperation.OperationTypes.NEW_FOLLOWER.toString() + "'");
        } else if (filter == Filters.NEW_FRIENDS) {
            operationsJoined = true;
            sql.append(joinOperations);
            where.append(periodString);
            where.append(" AND is_friend = 1");
            where.append(" AND type = '" + TOperation.OperationTypes.NEW_FRIEND.toString() + "'");
        } else if (filter == Filters.LOST_FOLLOWERS) {
            sql.append(joinOperations);
            operationsJoined = true;
            where.append(periodString);
            where.append(" AND is_follower = 0");
            where.append(" AND type = '" + TOperation.OperationTypes.LOST_FOLLOWER.toString() + "'");
        } else if (filter == Filters.LOST_FRIENDS) {
            operationsJoined = true;
            sql.append(joinOperations);
            where.append(" AND is_friend = 0");
            where.append(periodString);
            where.append(" AND type = '" + TOperation.OperationTypes.LOST_FRIEND.toString() + "'");
        } else {
            where.append(" AND (is_friend = 1 OR is_follower = 1)");
        }

        // curUpdate narrows the list to accounts touched by operations of that update, joining
        // operations first if no filter already did.
        if (curUpdate != null) {
            if (!operationsJoined) sql.append(joinOperations);
            where.append(" AND operations.update_id=" + curUpdate.getId());
        }

        // The clauses are assembled only here; limit works as in the other overload, 0 or less
        // meaning no LIMIT.
        String query = sql.toString() + " WHERE " + where.toString() + " ORDER BY " + sortBy;
        if (limit > 0) query += " LIMIT " + limit;
        if (showQueries) Log.i("checker", query);

        return db.getCursor(query);
    }

    public long saveOperation(TOperation operation) {
        // recordId 0 means a new row, inserted with the current time as ts; otherwise that row is
        // updated and the value returned by db.update is what this method returns.
        long recordId = operation.recordId;

        ContentValues values = new ContentValues();
        values.put("type", operation.type.toString());
        // user_id holds the account's local record id, not its network id; later operation queries
        // join on accounts._id accordingly.
        values.put("user_id", operation.account.getRecordId());
        values.put("update_id", operation.updateId);
        values.put("profile_id", operation.profile.id);
        // A null flag is stored as OperationFlags.EMPTY, so the flag column always holds a name.
        values.put("flag", operation.flag == null ? TOperation.OperationFlags.EMPTY.toString() : operation.flag.toString());
        if (operation.recordId == 0) {
            values.put("ts", Calendar.getInstance().getTimeInMillis());
            recordId = db.insert("operations", values);
        } else {
            recordId = db.update("operations", values, recordId);
        }
        return recordId;
    }

    /**
     * get all accounts who updated using this operation
     *
     * @return Cursor with all accounts affected an operation
     */
    public Cursor getAccountsByOperation(TOperation operation) {
        // Only the profile and, for FRIEND_REQUEST_OPEN, the flag filter the rows; the operation's
        // type and account are not used, and an account appears once per matching operation since
        // there is no DISTINCT.
        StringBuilder query = new StringBuilder();
        query.append("SELECT a.* FROM accounts a ");
        query.append("INNER JOIN operations o ON a._id = o.user_id");
        query.append(" WHERE o.profile_id = " + operation.profile.id);
        if (operation.flag == TOperation.OperationFlags.FRIEND_REQUEST_OPEN)
            query.append(" AND o.flag = '" + TOperation.OperationFlags.FRIEND_REQUEST_OPEN.toString() + "'");

        if (showQueries) Log.i("checker", query.toString());

        return db.getCursor(query.toString());
    }


    /**
     * **************************
     * UPDATES SECTION
     * *************************
     */
    public int createUpdateEvent(TProfile profile, long ts, Types type, Subtypes subtypes) {
        // Inserts one updates row per call, with subtype only when given, and returns the new row
        // id, which a caller can pass on as update_id to saveUpdates.
        ContentValues values = new ContentValues();
        values.put("ts", ts);
        values.put("type", type.toString());
        values.put("profile_id", profile.id);
        if (subtypes != null) values.put("subtype", subtypes.toString());
        return db.insert("updates", values);
    }


    public void saveUpdates(TProfile profile,
                            int updateId,
                            long ts,
                            Types type,
                            Subtypes subtype,
                            long previousCount,
                            long currentCount,
                            double growth) {
        // Keeps one statistic row per update_id: a second call with the same updateId rewrites
        // that row instead of adding another. growth is stored as passed; nothing here derives it
        // from the two counts.
        ContentValues values = new ContentValues();
        values.put("update_id", updateId);
        values.put("ts", ts);
        values.put("type", type.toString());
        values.put("value_before", previousCount);
        values.put("value", currentCount);
        values.put("growth", growth);
        values.put("profile_id", profile.id);
        if (subtype != null) values.put("subtype", subtype.toString());

        Cursor cursor = db.getCursor("statistic", "update_id=" + updateId, null);
        if (cursor.moveToFirst()) {
            db.update("statistic", values, cursor.getInt(cursor.getColumnIndex("_id")));
        } else {
            db.insert("statistic", values);
        }
        cursor.close();
    }

    /**
     * **************************
     * Status update section
     * *************************
     */

    public Cursor getLastRtMention(TProfile profile, Types type) {
        // Returns status_statistic rows of this type and profile newest first, positioned on the
        // newest, or null when there are none.
        String where = "type = '" + type.toString() + "' AND profile_id = " + profile.id;
        Cursor cursor = db.getCursor("status_statistic", where, "ts desc");
        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    public int getStatusCount(TProfile profile, Types type, PeriodTypes periodType, int count, long userId, boolean isAuthor) {
        // Counts rows with a non-null value for this type, profile and author flag; the period
        // bounds apply only when periodType is not NONE, and the user filter only when userId is
        // above 0.
        int value = 0;

        // create period
        TPeriod period = new TPeriod(context, periodType, count);

        StringBuilder query = new StringBuilder("SELECT COUNT(value) FROM status_statistic WHERE ");
        query.append("type = '" + type.toString() + "'");
        query.append(" AND profile_id = " + profile.id);
        query.append(" AND is_author = " + (isAuthor ? 1 : 0));
        if (periodType != PeriodTypes.NONE)
            query.append(" AND ts BETWEEN " + period.getBeginPeriod() + " AND " + period.getEndPeriod());
        if (userId > 0) query.append(" AND user_id = " + userId);

        if (showQueries) Log.i("checker", query.toString());

        Cursor cursor = db.getCursor(query.toString());
        if (cursor.moveToFirst()) value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public Cursor getLastUpdates(TProfile profile, Types type, Subtypes subtype) {
        StringBuilder where = new StringBuilder();
        where.append("type = '" + type.toString() + "'");
        where.append(" AND profile_id = " + profile.id);
        where.append(" AND subtype" + (subtype == null ? " IS NULL " : " = '" + subtype.toString() + "'"));

        // Latest statistic row by _id; a null subtype is matched with IS NULL because comparing
        // with = NULL never matches in SQL.
        String query = "SELECT * FROM statistic WHERE " + where.toString() + " ORDER BY _id DESC LIMIT 1";
        return db.getCursor(query);
    }

    public Cursor getUpdateForTime(TProfile profile, Types type, Subtypes subtype, long start, long end) {
        StringBuilder where = new StringBuilder();
        where.append("type = '" + type.toString() + "'");
        where.append(" AND profile_id = " + profile.id);
        where.append(" AND subtype" + (subtype == null ? " IS NULL " : " = '" + subtype.toString() + "'"));
        where.append(" AND ts BETWEEN " + start + " AND " + end);
        where.append(" AND value > 0");

        // Earliest row by _id whose ts lies in [start, end], both ends inclusive, and whose value
        // is above 0, so empty measurements are passed over.
        String query = "SELECT * FROM statistic WHERE " + where.toString() + " ORDER BY _id ASC LIMIT 1";
        return db.getCursor(query);
    }


    public void saveStatus(TProfile profile, Status status, Types type, boolean isAuthor) {
        // check if record already exists
        Cursor cursor = db.getCursor("status_statistic", "id = " + status.getId() + " AND type = '" + type.toString() + "'", null);
        // Duplicates are detected by status id and type only, regardless of profile, so a status
        // already saved under another profile is skipped here.
        boolean exist = cursor.moveToFirst();
        cursor.close();
        if (exist) return;

        User user = status.getUser();
        // The row stores the author's local record id, so an unknown author is first built from
        // the User and saved.
        TAccount account = TAccount.getAccount(profile, user.getId());
        if (account == null) {
            account = TAccount.fillAccount(new TAccount(), profile, user);
            account.save();
        }
        Date statusCreateDate = status.getCreatedAt();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(statusCreateDate);

        // save status
        ContentValues values = new ContentValues();
        values.put("id", status.getId());
        values.put("profile_id", profile.id);
        values.put("type", type.toString());
        values.put("value", status.getText());
        values.put("user_id", account.getRecordId());
        // ts is the status creation time in epoch milliseconds, not the moment of saving.
        values.put("ts", status.getCreatedAt().getTime());
        values.put("is_author", isAuthor ? 1 : 0);
        db.insert("status_statistic", values);
    }

    public long saveStatus(TStatus status) {
        // Upserts by record id: above 0 updates that row and returns its id, otherwise inserts and
        // returns the new id. A missing account is stored as user_id 0, and is_author is not
        // written by this overload.
        long recordId = status.getRecordId();

        ContentValues values = new ContentValues();
        values.put("id", status.id);
        values.put("profile_id", status.profile.id);
        values.put("type", status.type.toString());
        values.put("value", status.value);
        values.put("user_id", status.account == null ? 0 : status.account.getRecordId());
        values.put("ts", status.ts);

        if (status.getRecordId() > 0) {
            db.update("status_statistic", values, status.getRecordId());
        } else {
            recordId = db.insert("status_statistic", values);
        }
        return recordId;
    }

    public void saveLocation(TProfile profile, Status status) {
        // Writes the account only when something changed: the author was unknown and is created,
        // or the status carries coordinates. A status without coordinates for a known author
        // writes nothing.
        boolean save = false;

        // save user's location
        User user = status.getUser();
        TAccount account = TAccount.getAccount(profile, user.getId());
        if (account == null) {
            account = TAccount.fillAccount(new TAccount(), profile, user);
            save = true;
        }

        // save current geolocation
        GeoLocation location = status.getGeoLocation();
        if (location != null) {
            account.setLatitude(location.getLatitude());
            account.setLongitude(location.getLongitude());
            save = true;
        }

        if (!save) return;

        account.save();
    }

    /**
     * **************************
     * STATISTIC DATA SECTION
     * *************************
     */
    public long getCountOperations(TProfile profile, TOperation.OperationTypes operationType, PeriodTypes periodType, int count, Integer updateId) {
        // period
        TPeriod period = new TPeriod(context, periodType, count);

        // Counts distinct accounts, so an account with three matching operations in the period
        // counts once. A null updateId drops the update filter, disabled accounts are skipped, and
        // 0 is returned when the query yields no row.
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(DISTINCT(a._id)) FROM operations o");
        query.append(" INNER JOIN accounts a ON a._id = o.user_id");
        query.append(" WHERE ");
        query.append(" (disabled IS NULL OR disabled = 0)");
        query.append(" AND type = '" + operationType.toString() + "'");
        query.append(" AND o.ts BETWEEN " + period.getBeginPeriod() + " AND " + period.getEndPeriod());
        query.append(" AND profile_id = " + profile.id);

        if (updateId != null) query.append(" AND update_id = '" + updateId + "'");

        long result;
        Cursor cursor = db.getCursor(query.toString());
        if (!cursor.moveToFirst()) {
            result = 0;
        } else {
            result = cursor.getLong(0);
        }
        cursor.close();

        if (showQueries) Log.i("checker", query.toString());
        return result;
    }

    public Cursor getCountFriendship(TProfile profile, PeriodTypes periodType, int count) {
        // Returns the raw operations rows of every type for this profile inside the period;
        // counting them is left to the caller, who also closes the cursor.
        TPeriod period = new TPeriod(context, periodType, count);
        String where = "ts BETWEEN " + period.getBeginPeriod() + " AND " + period.getEndPeriod();
        where += " AND profile_id = " + profile.id;
        return db.getCursor("operations", where, null);
    }


    public Cursor getStatisticChart(TProfile profile, Types type, Subtypes subtype) {
        // All statistic rows for the profile, type and subtype, oldest ts first; subtype null is
        // matched with IS NULL as in getLastUpdates.
        StringBuilder query = new StringBuilder("SELECT * FROM statistic WHERE ");
        query.append("profile_id = " + profile.id);
        query.append(" AND type = '" + type.toString() + "'");
        query.append(" AND subtype" + (subtype == null ? " IS NULL " : " = '" + subtype.toString() + "'"));
        query.append("ORDER BY ts ASC ");

        return db.getCursor(query.toString());
    }


    /**
     * **************************
     * SOME EXTRA SECTION
     * *************************
     */
    public void createLog(TLog.Types type, String value) {
        ContentValues values = new ContentValues();
        values.put("type", type.toString());
        // ts is whatever TPeriod.log produces from the current time, not a raw millisecond value.
        values.put("ts", TPeriod.log(Calendar.getInstance()));
        values.put("value", value);
        db.insert("logs", values);
    }


    /**
     * **************************
     * USERS TOP LIST SECTION
     * *************************
     */
    public Cursor getTopUsers(TProfile profile, Types typeOfTop, PeriodTypes periodType, int count, int page, int limit) {
        // Ranks accounts by how many status_statistic rows of typeOfTop they have in the period
        // and returns a counter column next to the account columns.
        TPeriod period = new TPeriod(context, periodType, count);

        StringBuilder sql = new StringBuilder("SELECT COUNT(*) AS `counter`, accounts.*");
        sql.append(" FROM status_statistic");
        sql.append(" INNER JOIN accounts ON accounts._id = status_statistic.user_id");
        sql.append(" WHERE type = '" + typeOfTop.toString() + "'");
        sql.append(" AND profile_id = " + profile.id);
        sql.append(" AND status_statistic.ts BETWEEN " + period.getBeginPeriod() + " AND " + period.getEndPeriod());
        sql.append(" GROUP BY status_statistic.user_id");
        sql.append(" HAVING `counter` > 0");
        sql.append(" ORDER BY `counter` DESC");
        // page is zero-based: page 2 with limit 20 gives LIMIT 40, 20, which is rows 41 to 60.
        sql.append(" LIMIT " + page * limit + ", " + limit);

        if (showQueries) Log.i("checker", sql.toString());

        return db.getCursor(sql.toString());
    }


    public void accountDisable(long user_id, boolean disabled) {
        // Sets the disabled flag on the first accounts row with this network user id, whichever
        // profile it belongs to; nothing happens when no row matches. Disabled accounts are then
        // left out of the counts and lists above.
        ContentValues values = new ContentValues();
        values.put("disabled", disabled);

        Cursor cursor = db.getCursor("accounts", "user_id = " + user_id, null);
        if (cursor.moveToFirst()) {
            db.update("accounts", values, cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();
    }

    public long relationPeriod(TProfile profile, long user_id, TOperation.OperationTypes type) {
        // Returns the ts of the newest operation of this type for the account and profile, newest
        // meaning highest _id, or -1 when none exists. user_id is compared with
        // operations.user_id, which saveOperation fills with the local record id.
        Cursor cursor = db.getCursor("operations",
                "user_id = " + user_id + " AND type = '" + type.toString() + "' AND profile_id = " + profile.id, "_id DESC");
        long period = -1;
        if (cursor.moveToFirst()) {
            period = cursor.getLong(cursor.getColumnIndex("ts"));
        }
        cursor.close();
        return period;
    }


    public boolean existStatus(TProfile profile, long id, Types type) {
        // True when at least one row matches; unlike the check in saveStatus, this one is scoped
        // to the profile.
        Cursor cursor = db.getCursor("status_statistic", "id = " + id + " AND type = '" + type.toString() + "' AND profile_id = " + profile.id, null);
        boolean result = cursor.moveToFirst() && cursor.getCount() != 0;
        cursor.close();
        return result;
    }



    /**
     * **************************
     * SEARCH SECTION
     * *************************
     */
    public Cursor getSearchQuery(TProfile profile, String name) {
        // Null for a null or empty name; otherwise the saved searches with exactly this name for
        // the profile, unpositioned.
        if (name == null || name.length() == 0) return null;

        // quotes are doubled so the query can't break out of the SQL literal
        return db.getCursor("SELECT * FROM search WHERE name = '" + name.replace("'", "''") + "' AND profile_id = " + profile.id);
    }

    public int saveSearch(TProfile profile, int id, String query, double rating) {
        // Upserts a search: id above 0 updates that row and refreshes its ts, otherwise inserts
        // and returns the new id.
        ContentValues values = new ContentValues();
        values.put("name", query);
        values.put("rating", rating);
        values.put("profile_id", profile.id);
        values.put("ts", System.currentTimeMillis());

        if (id > 0) {
            db.update("search", values, id);
        } else {
            id = db.insert("search", values);
        }
        return id;
    }

    public void saveSearchRelations(TProfile profile, long userId, int searchId) {
        // Toggles the link: a missing user and search pair is inserted, an existing one is
        // deleted, so two calls in a row restore the first state.
        int _id = getUserSearchRelation(profile, userId, searchId);
        if (_id == 0) {
            ContentValues values = new ContentValues();
            values.put("ts", System.currentTimeMillis());
            values.put("user_id", userId);
            values.put("profile_id", profile.id);
            values.put("search_id", searchId);
            db.insert("search_relations", values);
        } else {
            db.delete("search_relations", _id);
        }
    }

    public int getUserSearchRelation(TProfile profile, long userId, int searchId) {
        // Returns the _id of the first matching link, or 0 when none; saveSearchRelations relies
        // on 0 meaning absent.
        Cursor cursor = db.getCursor("search_relations", "user_id = " + userId + " AND search_id = " + searchId + " AND profile_id = " + profile.id, null);
        int result = 0;
        if (cursor.moveToFirst()) result = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return result;
    }

    public void eraseUserSearchRelations(TProfile profile, long userId) {
        // Drops every search link of this user within the profile, whatever search it belongs to.
        db.delete("search_relations", "user_id = " + userId + " AND profile_id = " + profile.id);
    }


    public Cursor getProfile(long id) {
        // Profiles row by local _id, unpositioned; the caller closes the cursor.
        return db.getCursor("profiles", "_id = " + id, null);
    }

    public TProfile getProfile(Long accountId, TSystem system) {
        // Looks the profile up by network account id and system through bound arguments; returns a
        // TProfile holding only the local _id, or null when none matches.
        Cursor cursor = db.getCursor("profiles", "id = ? AND system = ?", new String[]{String.valueOf(accountId), system.toString()}, null);
        TProfile profile = null;
        if (cursor.moveToFirst()) profile = new TProfile(cursor.getLong(cursor.getColumnIndex("_id")));
        cursor.close();
        return profile;
    }


    public Cursor getOperations(TProfile profile, TAccount account, TOperation.OperationTypes type, TOperation.OperationFlags flag) {
        // type and flag are optional filters; null leaves them out, while profile and account are
        // always required.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM operations WHERE ");
        sql.append("profile_id = " + profile.id);
        sql.append(" AND user_id = " + account.getRecordId());
        if (type != null) {
            sql.append(" AND type = '" + type.toString() + "'");
        }
        if (flag != null) {
            sql.append(" AND flag = '" + flag.toString() + "'");
        }
        if (showQueries) Log.i("checker", sql.toString());
        return db.getCursor(sql.toString());
    }

    public boolean existOperations(TOperation operation) {
        // The clause starts with the constant 1 so each optional filter can begin with AND; with
        // account, flag and type all null every operations row matches. There is no profile
        // filter.
        StringBuilder sql = new StringBuilder("1 ");
        if (operation.account != null) {
            sql.append(" AND user_id = " + operation.account.getRecordId());
        }
        if (operation.flag != null) {
            sql.append(" AND flag = '" + operation.flag.toString() + "'");
        }
        if (operation.type != null) {
            sql.append(" AND type = '" + operation.type.toString() + "'");
        }
        Cursor cursor = db.getCursor("operations", sql.toString(), null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    
    /*************************************************************************
     ****************** CAMPAIGN SECTION *************************************
     * **********************************************************************/
    public Cursor getCampaign(long id, TProfile profile) {
        // A campaign by id, returned only when it belongs to the profile.
        return db.getCursor("campaign", "_id = " + id + " AND profile_id = " + profile.id, null);
    }

    public Cursor getCampaigns(TProfile profile, CStatus status, CampaignTarget target, String sort) {
        // status and target filter only when given; sort is pasted into ORDER BY as given,
        // defaulting to newest _id first.
        StringBuilder query = new StringBuilder("SELECT c.* FROM campaign c");
        query.append(" WHERE profile_id = '" + profile.id + "'");
        if (status != null) query.append(" AND status = '" + status.toString() + "'");
        if (target != null) query.append(" AND target = '" + target.toString() + "'");
        query.append(" ORDER BY " + (sort == null ? "_id DESC " : sort));
        if (showQueries) Log.i("checker", query.toString());
        return db.getCursor(query.toString());
    }


    public long saveCampaign(Campaign campaign) {
        // Every save refreshes ts; name is written only when non-empty, so an update never blanks
        // a stored name.
        boolean nameGiven = campaign.getName() != null && campaign.getName().length() > 0;

        long recordId = campaign.getId();

        ContentValues values = new ContentValues();
        values.put("target", campaign.getTarget().toString());
        values.put("plan", campaign.getPlan());
        values.put("ts", System.currentTimeMillis());
        values.put("promo", campaign.getPromo());
        values.put("date_finish", campaign.getDateFinish());
        values.put("date_start", campaign.getDateStart());
        values.put("value", campaign.getValue());
        values.put("profile_id", campaign.getProfile().id);
        values.put("status", campaign.getStatus().toString());
        if (nameGiven) values.put("name", campaign.getName());

        if (campaign.getId() > 0) {
            db.update("campaign", values, campaign.getId());
        } else {
            recordId = db.insert("campaign", values);
            // A new campaign with no name gets one built from its id, which exists only after the
            // insert: target X inserted as row 7 becomes "X #7". The id is set on the object and
            // the method calls itself, which now takes the update branch because the id is above 0
            // and the name is given, so the recursion stops after one step.
            if (!nameGiven) {
                campaign.setName(campaign.getTarget() + " #" + recordId);
                campaign.setId(recordId);
                saveCampaign(campaign);
            }
        }

        return recordId;
    }


    /**
     * Inserts with ts when the tag's id is 0, otherwise updates that row; returns the row id in
     * both cases.
     */
    public long saveCTag(CTag tag) {
        ContentValues values = new ContentValues();
        values.put("name", tag.getName());
        values.put("campaign_id", tag.getCampaign().getId());
        values.put("value", tag.getValue());
        values.put("successful", tag.getSuccessful());

        long recordId;
        if (tag.getId() == 0) {
            values.put("ts", System.currentTimeMillis());
            recordId = db.insert("campaign_tags", values);
        } else {
            recordId = tag.getId();
            db.update("campaign_tags", values, recordId);
        }

        return recordId;
    }

    public Cursor getTag(long tagId){
        return db.getCursor("campaign_tags", "_id = "+tagId, null);
    }


    public int sumCampaignPlan(TProfile profile, CStatus status) {
        int result = 0;

        // Sums plan over the profile's campaigns, optionally of one status; the result stays 0
        // when the query yields no row.
        StringBuilder query = new StringBuilder("SELECT SUM(plan) FROM campaign");
        query.append(" WHERE profile_id = " + profile.id);
        if (status != null) query.append(" AND status = '" + status.toString() + "'");

        Cursor cursor = db.getCursor(query.toString());
        if (cursor.moveToFirst()) result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Adds up per-campaign progress with value capped at plan, e.g. plan 100 and value 130 adds
     * 100. For CANCELED the remaining part is summed instead: plan 100 and value 30 adds 70. With
     * status null no CANCELED rule applies.
     */
    public int sumCampaigns(TProfile profile, CStatus status) {
        int result = 0;
        StringBuilder query = new StringBuilder("SELECT _id, value, plan  FROM campaign");
        query.append(" WHERE profile_id = " + profile.id);
        if (status != null) query.append(" AND status = '" + status.toString() + "'");
        Cursor cursor = db.getCursor(query.toString());
        if (cursor.moveToFirst()) {
            do {
                int value = cursor.getInt(cursor.getColumnIndex("value"));
                int plan = cursor.getInt(cursor.getColumnIndex("plan"));
                if (status != null && status.equals(CStatus.CANCELED)) value = plan - value;
                if (value > plan) value = plan;
                result += value;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    public Cursor getTags(Campaign campaign) {
        return db.getCursor("campaign_tags", "campaign_id=" + campaign.getId(), null);
    }

    public void removeCampaign(Campaign campaign) {
        // Deletes the campaign row by id, narrowed to int for the helper, then its tags and
        // requests by campaign_id.
        db.delete("campaign", (int) campaign.getId());
        db.delete("campaign_tags", "campaign_id = " + campaign.getId());
        db.delete("campaign_requests", "campaign_id = " + campaign.getId());
    }


    public long saveCRequest(CRequest request) {
        // target is stored by enum name() while type uses toString(); tag_id is written only when
        // a tag is attached. Id 0 inserts with ts and returns the new id; otherwise the row is
        // updated and the existing id returned.
        long recordId = request.getId();

        ContentValues values = new ContentValues();
        values.put("target", request.getTarget().name());
        values.put("campaign_id", request.getCampaign().getId());
        values.put("type", request.getType().toString());
        values.put("item_id", request.getItemId());

        if (request.getTag() != null) {
            values.put("tag_id", request.getTag().getId());
        }

        if (request.getId() == 0) {
            values.put("ts", System.currentTimeMillis());
            recordId = db.insert("campaign_requests", values);
        } else {
            db.update("campaign_requests", values, recordId);
        }

        return recordId;
    }

    public Cursor getCRequest(long id) {
        // Bound arguments carry the id; the caller closes the cursor.
        return db.getCursor("campaign_requests", "_id = ?", new String[]{String.valueOf(id)}, null);
    }

    public Cursor getCRequests(Campaign campaign) {
        return db.getCursor("campaign_requests", "campaign_id = ?", new String[]{String.valueOf(campaign.getId())}, null);
    }

    public Cursor getTagStat(CTag tag) {
        // Pairs each tag of the campaign with every request of the same campaign and the relation
        // rows of each requested item; LEFT joins keep tags without requests, with nulls in the
        // joined columns. Rows are narrowed only by the tag's campaign, not by the tag itself.
        StringBuilder query = new StringBuilder("SELECT tags.*, acc.* FROM campaign_tags tags ");
        query.append(" LEFT JOIN campaign_requests req ON req.campaign_id = tags.campaign_id");
        query.append(" LEFT JOIN accounts_profiles acc ON req.item_id = acc.user_id");
        query.append(" WHERE tags.campaign_id = " + tag.getCampaign().getId());

        return db.getCursor(query.toString());
    }


    // **** FRIENDSHIP STATISTIC ****

    public void saveFriendshipStatistic(TProfile profile, PeriodTypes periodType, long before, long now) {
        // Keeps one row per profile and period type: the id from getFriendshipStatistic picks the
        // update branch, and its absence picks insert.
        ContentValues values = new ContentValues();
        values.put("profile_id", profile.id);
        values.put("period_type", periodType.toString());
        values.put("value_before", before);
        values.put("value", now);

        // check if profile for current period type exists
        Long[] data = getFriendshipStatistic(profile, periodType);
        long id = 0;
        if (data != null) id = data[0];
        if (id == 0) {
            db.insert("friendship_statistic", values);
        } else {
            db.update("friendship_statistic", values, id);
        }
    }

    public Long[] getFriendshipStatistic(TProfile profile, PeriodTypes periodType) {
        // Returns {_id, value_before, value} of the first matching row, or null when none exists.
        Long[] result = null;
        Cursor cursor = db.getCursor("friendship_statistic",
                "profile_id = " + profile.id + " AND period_type = '" + periodType.toString() + "'", null);

        if (cursor.moveToFirst()) {
            result = new Long[]{
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getLong(cursor.getColumnIndex("value_before")),
                    cursor.getLong(cursor.getColumnIndex("value"))
            };
        }
        cursor.close();
        return result;
    }


    public void removeAccount(TProfile profile) {
        // Deletes the profile row, keyed by _id, and every row carrying its profile_id in the
        // listed tables. Rows of accounts, campaign_tags and campaign_requests are not deleted
        // here, since those deletes are not keyed by profile_id.
        String clause = "profile_id = " + profile.id;
        db.delete("profiles", "_id = " + profile.id);
        db.delete("accounts_profiles", clause);
        db.delete("campaign", clause);
        db.delete("operations", clause);
        db.delete("updates", clause);
        db.delete("statistic", clause);
        db.delete("status_statistic", clause);
        db.delete("search", clause);
        db.delete("search_relations", clause);
        db.delete("friendship_statistic", clause);
    }
}
