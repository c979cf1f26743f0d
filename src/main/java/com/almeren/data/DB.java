/*
 * Wraps one writable SQLite database file for the app: the constructor opens it through a private
 * SQLiteOpenHelper, which builds every table and index when the file is new and, when the file's
 * version is older, reruns that creation before the per-version steps. Callers use thin insert,
 * update, delete and query methods, and most of them first reopen the handle if it has been
 * closed. Table and column names are public constants, so other classes can build selections and
 * ContentValues with the same spelling. Cursors returned by the query methods belong to the
 * caller, who must close them. onDestroy closes the handle and the helper, and this object must
 * not be used after it.
 */
package com.almeren.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB {
    /**
     * Primary key column of every table, declared autoincrement, and the column that the
     * index-based update and delete match on.
     */
    public static final String RECORD_ID = "_id";
    public static final String ID = "id";
    public static final String DISABLED = "disabled";
    /**
     * Not final: the helper reads it in its constructor, so a new value only changes the file used
     * by a DB constructed afterwards, while an open handle keeps its file.
     */
    public static String DATABASE_NAME = "cache.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade the next time an existing file is opened.
     */
    private static final int DATABASE_VERSION = 17;

    public static final String TABLE_PROFILES = "profiles";
    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String TABLE_ACCOUNTS_PROFILES = "accounts_profiles";
    public static final String TABLE_OPERATIONS = "operations";
    public static final String TABLE_UPDATES = "updates";
    public static final String TABLE_STATISTIC = "statistic";
    public static final String TABLE_STATUS_STATISTIC = "status_statistic";
    public static final String TABLE_RELATIONS = "relations";
    public static final String TABLE_LOG = "logs";
    public static final String TABLE_SEARCH = "search";
    public static final String TABLE_SEARCH_RELATIONS = "search_relations";
    public static final String TABLE_CAMPAIGN = "campaign";
    public static final String TABLE_CTAGS = "campaign_tags";
    public static final String TABLE_CREQUESTS = "campaign_requests";
    public static final String TABLE_FRIENDSHIP_STATISTIC = "friendship_statistic";

    public static final String SCREEN_NAME = "screen_name";
    public static final String TOKEN = "token";
    public static final String SECRET = "secret";
    public static final String PROMO = "promo";
    public static final String AVATAR = "avatar";
    public static final String BANNER = "profile_banner";
    public static final String COUNT_FOLLOWERS = "count_followers";
    public static final String COUNT_FRIENDS = "count_friends";
    public static final String COUNT_TWEETS = "count_tweets";
    public static final String TYPE = "type";
    public static final String SUBTYPE = "subtype";
    public static final String VALUE = "value";
    public static final String VALUE_BEFORE = "value_before";
    public static final String GROWTH = "growth";
    public static final String USER_ID = "user_id";
    public static final String TS = "ts";
    public static final String PROFILE_ID = "profile_id";
    public static final String UPDATE_ID = "update_id";
    public static final String FLAG = "flag";
    public static final String ACCOUNT_ID = "account_id";
    public static final String IS_FOLLOWER = "is_follower";
    public static final String IS_FRIEND = "is_friend";
    public static final String IS_AUTHOR = "is_author";
    public static final String COUNT = "count";
    public static final String LOCATION = "location";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String RATING = "rating";
    public static final String NAME = "name";
    public static final String DATE_START = "date_start";
    public static final String SYSTEM = "system";
    public static final String STATUS = "status";
    public static final String SUCCESSFUL = "successful";
    public static final String CAMPAIGN_ID = "campaign_id";
    public static final String CAMPAIGN_PROFILES_ID = "campaign_profiles_id";
    public static final String PERIOD = "period";
    public static final String PERIOD_TYPE = "period_type";
    public static final String ITEM_ID = "item_id";
    public static final String TAG_ID = "tag_id";
    public static final String INFO = "info";
    public static final String DESCRIPTION = "description";
    public static final String SEARCH_ID = "search_id";
    public static final String ENABLED = "enabled";
    public static final String PLAN = "plan";
    public static final String TARGET = "target";
    public static final String NEXT_START = "next_start";
    public static final String DATE_FINISH = "date_finish";

    /**
     * The handle every method uses; checkDb replaces it when it is found closed.
     */
    private SQLiteDatabase db;
    private MyDbOpenHelper openHelper;

    /**
     * Opens the file at once, so constructing a DB runs onCreate or onUpgrade on the calling
     * thread when the file is new or older than DATABASE_VERSION.
     */
    public DB(Context context) {
        openHelper = new MyDbOpenHelper(context);
        db = openHelper.getWritableDatabase();
    }

    /**
     * Transactions follow SQLiteDatabase rules: pair each beginTransaction with endTransaction,
     * and call setTransactionSuccessful between them, or endTransaction rolls the work back.
     */
    public void beginTransaction() {
        checkDb();
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        checkDb();
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        checkDb();
        db.endTransaction();
    }

    /**
     * Returns the new row's _id, or -1 when SQLite reports an error; the long row id is cast to
     * int, so ids above Integer.MAX_VALUE would wrap.
     */
    public int insert(String tablename, ContentValues values) {
        checkDb();
        return (int) db.insert(tablename, null, values);
    }

    /**
     * Matches one row by primary key, e.g. index 42 gives the selection _id=42; returns the number
     * of rows changed, 0 when no row has that id.
     */
    public int update(String tablename, ContentValues values, long index) {
        return update(tablename, values, RECORD_ID + "=" + index);
    }

    /**
     * The selection is raw SQL with no bound arguments, and a null selection updates every row of
     * the table.
     */
    public int update(String tablename, ContentValues values, String selection) {
        checkDb();
        return db.update(tablename, values, selection, null);
    }

    /**
     * Deletes the row whose _id equals index and returns how many rows went, 0 or 1.
     */
    public int delete(String tablename, int index) {
        return delete(tablename, RECORD_ID + "=" + index);
    }

    /**
     * A null selection deletes every row of the table.
     */
    public int delete(String tablename, String selection) {
        checkDb();
        return db.delete(tablename, selection, null);
    }

    /**
     * Each ? in selection is bound, in order, to an entry of args.
     */
    public int delete(String tablename, String selection, String[] args) {
        checkDb();
        return db.delete(tablename, selection, args);
    }

    /**
     * Every query variant selects all columns (null projection) and returns an open Cursor that
     * the caller must close.
     */
    public Cursor getCursor(String tablename, String selection, String order) {
        checkDb();
        return db.query(tablename, null, selection, null, null, null, order);
    }

    public Cursor getCursor(String tablename, String selection, String[] args, String order) {
        checkDb();
        return db.query(tablename, null, selection, args, null, null, order);
    }

    /**
     * limit is SQL LIMIT text, such as 20, or 40,20 for 20 rows after skipping 40.
     */
    public Cursor getCursor(String tablename, String selection, String[] args, String order, String limit) {
        checkDb();
        return db.query(tablename, null, selection, args, null, null, order, limit);
    }

    /**
     * Runs a whole SQL query as given, with no bound arguments.
     */
    public Cursor getCursor(String query) {
        checkDb();
        return db.rawQuery(query, null);
    }

    /**
     * Runs the SQL on the current handle with no arguments bound; the caller closes the Cursor.
     */
    public Cursor rawQuery(String sql) {
        return db.rawQuery(sql, null);
    }

    /**
     * Counts matching rows by running the query and reading the Cursor's size, then closes the
     * Cursor before returning; order has no effect on the count.
     */
    public int getCount(String tablename, String selection, String order) {
        checkDb();
        Cursor cursor = db.query(tablename, null, selection, null, null, null, order);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The helper is dropped here, so no method may be called afterwards: checkDb would find the
     * handle closed and have no helper to reopen it.
     */
    public void onDestroy() {
        if (db != null) db.close();
        openHelper.close();
        openHelper = null;
    }

    /**
     * Fetches a fresh writable handle from the helper whenever the current one reports closed, so
     * a call made after a close still reaches the file.
     */
    private void checkDb() {
        if (!db.isOpen()) db = openHelper.getWritableDatabase();
    }

    /**
     * Asks for every column of the table and reads the Cursor's column names. These come from the
     * schema, so the check also works on an empty table, while a table that does not exist makes
     * the query throw.
     */
    public static boolean isColumnExist(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        boolean result = cursor.getColumnIndex(column) == -1 ? false : true;
        cursor.close();
        return result;
    }

    /**
     * Adds the column only when it is absent, so running it again changes nothing. type follows a
     * space, e.g. profiles, enabled and " integer" give ALTER TABLE profiles ADD COLUMN enabled
     * integer, and existing rows get NULL in the new column.
     */
    public static void checkColumn(SQLiteDatabase db, String table, String column, String type) {
        if (!isColumnExist(db, table, column))
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }

    /**
     * Compares the version stored in the file with DATABASE_VERSION the first time the database is
     * opened, and calls onCreate or onUpgrade from that.
     */
    private static class MyDbOpenHelper extends SQLiteOpenHelper {
        MyDbOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only for a file with no stored version; onUpgrade also
         * reuses it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
            createIndexes(db);
        }

        /**
         * Every statement uses IF NOT EXISTS, so on an existing file only the missing tables are
         * added, and existing tables keep their columns unchanged.
         */
        private void createTables(SQLiteDatabase db){
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PROFILES + " (" +
                    RECORD_ID + " integer primary key autoincrement, " + ID + " integer, " +
                    DB.SCREEN_NAME + " text, " + DB.TOKEN + " text, " + DB.SECRET + " text, " +
                    SYSTEM + " string, " + ENABLED + " integer);");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.TABLE_ACCOUNTS + " (" +
                    RECORD_ID + " integer primary key autoincrement, " +
                    SYSTEM + " text, " + DB.USER_ID + " text, " + DB.SCREEN_NAME + " text, " +
                    DB.NAME + " text, " + DB.AVATAR + " text, " + DB.COUNT_FOLLOWERS + " integer, " +
                    DB.COUNT_FRIENDS + " integer," + DB.DESCRIPTION + " text, " + DB.TS + " integer, " +
                    DB.BANNER + " string, " + DB.COUNT_TWEETS + " integer, " + LOCATION + " string," +
                    LATITUDE + " real, " + LONGITUDE + " real , " + DISABLED + " integer );");

            // One row per pairing of a user_id with a profile_id, carrying the follower and friend
            // flags for that pair.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNTS_PROFILES + "( " + RECORD_ID +
                    " integer primary key autoincrement, " + DB.USER_ID + " integer, " +
                    DB.PROFILE_ID + " integer, " + DB.IS_FOLLOWER + " integer, " + DB.IS_FRIEND +
                    " integer )");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.TABLE_OPERATIONS + " (" +
                    RECORD_ID + " integer primary key autoincrement, " + DB.TYPE + " text, " +
                    DB.USER_ID + " text, " + DB.TS + " integer, " + DB.PROFILE_ID + " integer, " +
                    DB.UPDATE_ID + " integer, " + DB.FLAG + " text);");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.TABLE_UPDATES + " ( " + RECORD_ID +
                    " integer primary key autoincrement," + DB.TS + " integer, " + DB.TYPE +
                    " string, " + DB.SUBTYPE + " string, " + DB.PROFILE_ID + " integer )");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.TABLE_STATISTIC + " ( " + RECORD_ID +
                    " integer primary key autoincrement," + DB.UPDATE_ID + " integer, " + DB.TYPE +
                    " string, " + DB.SUBTYPE + " string, " + DB.VALUE + " real, " +
                    VALUE_BEFORE + " real," + GROWTH + " real, " + DB.TS + " integer, " +
                    DB.PROFILE_ID + " integer)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.TABLE_STATUS_STATISTIC + " ( " + RECORD_ID +
                    " integer primary key autoincrement," + ID + " integer, " + DB.TYPE +
                    " string, " + DB.VALUE + " string, " + DB.USER_ID + " integer," + DB.TS +
                    " integer, " + DB.PROFILE_ID + " integer, " + IS_AUTHOR + " integer)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.TABLE_RELATIONS + " ( " + RECORD_ID +
                    " integer primary key autoincrement, " + USER_ID + " integer, " +
                    ACCOUNT_ID + " integer) ");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.TABLE_LOG + " ( " + RECORD_ID +
                    " integer primary key autoincrement, " + TS + " string, " + DB.TYPE +
                    " string, " + DB.VALUE + " string) ");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + " ( " + RECORD_ID +
                    " integer primary key autoincrement, " + NAME + " string, " + TS +
                    " integer, " + RATING + " real, " + PROFILE_ID + " integer) ");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH_RELATIONS + " ( " + RECORD_ID +
                    " integer primary key autoincrement, " + USER_ID + " integer, " + TS +
                    " integer, " + SEARCH_ID + " integer,  " + DB.PROFILE_ID + " integer) ");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CAMPAIGN + " ( " + RECORD_ID +
                    " integer primary key autoincrement, " + NAME + " string, " + TS +
                    " integer, " + PLAN + " integer,  " + TARGET + " string, " + NEXT_START +
                    " string, " + VALUE + " integer, " + DATE_START + " string, " +
                    DATE_FINISH + " string, " + PROFILE_ID + " integer, " + STATUS + " text, " +
                    DB.PROMO + " text) ");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CTAGS + " ( " + RECORD_ID +
                    " integer primary key autoincrement, " + NAME + " string, " + TS +
                    " integer, " + CAMPAIGN_ID + " integer,  " + DB.VALUE + " integer, " +
                    SUCCESSFUL + " integer) ");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CREQUESTS + " ( " + RECORD_ID +
                    " integer primary key autoincrement, " + TARGET + " string, " + TS +
                    " integer, " + CAMPAIGN_ID + " integer,  " + DB.TYPE + " string, " +
                    TAG_ID + " integer, " + ITEM_ID + " integer) ");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FRIENDSHIP_STATISTIC + " ( " + RECORD_ID +
                    " integer primary key autoincrement, " + DB.PROFILE_ID + " integer, " +
                    PERIOD_TYPE + " string, " + VALUE_BEFORE + " integer, " + VALUE + " integer)");
        }

        /**
         * Runs when the stored version is below DATABASE_VERSION. Rerunning onCreate first adds
         * any table that the old file lacks. Existing tables are not altered by it, so new columns
         * on them need explicit steps like those below.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
            createIndexes(db);

            // Steps of the upgrade to version 17, run only for files older than that.
            if (oldVersion < 17) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FRIENDSHIP_STATISTIC + " ( " + RECORD_ID +
                        " integer primary key autoincrement, " + DB.PROFILE_ID + " integer, " +
                        PERIOD_TYPE + " string, " + VALUE_BEFORE + " integer, " + VALUE + " integer)");

                // Needed because CREATE TABLE IF NOT EXISTS left an older profiles table without
                // this column; e.g. a file at version 16 gains the column here, and a column that
                // already exists is left alone.
                checkColumn(db, TABLE_PROFILES, ENABLED, " integer");
                // Sets every profile to enabled, once, on the upgrade to version 17.
                db.execSQL("UPDATE " + TABLE_PROFILES + " set " + ENABLED + " = 1");
            }
        }

        /**
         * Each index is created only if absent, so this can run on every create and upgrade, and
         * each name must be unique across the whole database. A multi-column index serves filters
         * on its leading columns, e.g. index_operations helps queries on type alone or on type and
         * ts, but not on ts alone.
         */
        public void createIndexes(SQLiteDatabase db) {
            db.execSQL("CREATE INDEX IF NOT EXISTS ap_profileId ON " + TABLE_ACCOUNTS_PROFILES + " (" + PROFILE_ID + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_operations ON " + TABLE_OPERATIONS + "(type, ts)");
            db.execSQL("CREATE INDEX IF NOT EXISTS statProfileId ON " + TABLE_STATISTIC + " (" + PROFILE_ID + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS accUserId ON " + TABLE_ACCOUNTS + " (" + USER_ID + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS accScreenName ON " + TABLE_ACCOUNTS + " (" + SCREEN_NAME + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS status_statistic_1 ON status_statistic (type, profile_id, is_author, ts)");
            db.execSQL("CREATE INDEX IF NOT EXISTS operations_1 ON " + DB.TABLE_OPERATIONS + "  (profile_id,  ts);");
            db.execSQL("CREATE INDEX IF NOT EXISTS accounts_profiles1  ON " + TABLE_ACCOUNTS_PROFILES + "   (user_id);");
            db.execSQL("CREATE INDEX IF NOT EXISTS statistic1  ON " + TABLE_STATISTIC + "   (update_id);");
            db.execSQL("CREATE INDEX IF NOT EXISTS search1  ON " + TABLE_SEARCH + "   (name, profile_id);");
            db.execSQL("CREATE INDEX IF NOT EXISTS search_relations1  ON " + TABLE_SEARCH_RELATIONS + "   (user_id, search_id, profile_id);");
            db.execSQL("CREATE INDEX IF NOT EXISTS campaign_tags1  ON " + TABLE_CTAGS + "   (campaign_id);");
            db.execSQL("CREATE INDEX IF NOT EXISTS campaign_requests1  ON " + TABLE_CREQUESTS + "   (campaign_id);");
        }
    }
}
