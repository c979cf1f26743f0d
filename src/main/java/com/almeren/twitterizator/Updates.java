package com.almeren.twitterizator;

import android.content.Context;
import android.database.Cursor;

import com.almeren.models.TProfile;
import com.almeren.types.Subtypes;
import com.almeren.types.Types;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

/**
 * One update run's values of a type and optional subtype: the value before the run and the value
 * after it. The first save creates the update event (table updates) and its statistic row; later
 * saves of the same object rewrite that row, which is keyed by the update id.
 */
public class Updates {
    private TProfile profile;
    private Types type;
    private Subtypes subtype;
    /**
     * The update id, 0 until the first save.
     */
    private int id = 0;
    /**
     * Time of the first save, kept by later saves.
     */
    private long ts = 0;
    private long valueBefore = 0;
    private long valueAfter = 0;
    /**
     * Change from valueBefore to valueAfter in percent, rounded to two decimals.
     */
    private double growth = 0;

    public Updates(TProfile profile, Types type) {
        this(profile, type, null);
    }

    /**
     * Both values start at the last stored value of this type and subtype, so until a run sets
     * them getValueAfter gives the last stored total.
     */
    public Updates(TProfile profile, Types type, Subtypes subtype) {
        this.profile = profile;
        this.type = type;
        this.subtype = subtype;
        long last = getLastValue(profile, type, subtype);
        valueBefore = last;
        valueAfter = last;
        countGrowth();
    }

    /**
     * Reads a statistic row, as returned by DBManager.getLastUpdates.
     */
    private Updates(TProfile profile, Types type, Subtypes subtype, Cursor cursor) {
        this.profile = profile;
        this.type = type;
        this.subtype = subtype;
        id = cursor.getInt(cursor.getColumnIndex("update_id"));
        ts = cursor.getLong(cursor.getColumnIndex("ts"));
        valueBefore = cursor.getLong(cursor.getColumnIndex("value_before"));
        valueAfter = cursor.getLong(cursor.getColumnIndex("value"));
        growth = cursor.getDouble(cursor.getColumnIndex("growth"));
    }

    public Updates setValueBefore(long value) {
        valueBefore = value;
        countGrowth();
        return this;
    }

    public Updates setValueAfter(long value) {
        valueAfter = value;
        countGrowth();
        return this;
    }

    /**
     * The first call creates the update event, so getId is set from then on. Nothing is written
     * when the event row cannot be inserted.
     */
    public void save() {
        if (id <= 0) {
            ts = System.currentTimeMillis();
            id = Twitterizator.db.createUpdateEvent(profile, ts, type, subtype);
            if (id <= 0) return;
        }
        Twitterizator.db.saveUpdates(profile, id, ts, type, subtype, valueBefore, valueAfter, growth);
    }

    public int getId() {
        return id;
    }

    public long getValueAfter() {
        return valueAfter;
    }

    public double getGrowth() {
        return growth;
    }

    /**
     * With no earlier value there is nothing to compare with, so growth is 0. For example, 200
     * before and 210 after give 5.0.
     */
    private void countGrowth() {
        growth = valueBefore > 0 ? Utils.roundResult((valueAfter - valueBefore) * 100.0 / valueBefore, 2) : 0;
    }

    /**
     * The value of the newest stored row of this type and subtype, or 0 when there is none. A null
     * subtype reads the totals.
     */
    public static long getLastValue(TProfile profile, Types type, Subtypes subtype) {
        long value = 0;
        Cursor cursor = Twitterizator.db.getLastUpdates(profile, type, subtype);
        if (cursor.moveToFirst()) value = cursor.getLong(cursor.getColumnIndex("value"));
        cursor.close();
        return value;
    }

    /**
     * The newest stored update of this type and subtype, or null when there is none.
     */
    public static Updates getLast(TProfile profile, Types type, Subtypes subtype) {
        Updates updates = null;
        Cursor cursor = Twitterizator.db.getLastUpdates(profile, type, subtype);
        if (cursor.moveToFirst()) updates = new Updates(profile, type, subtype, cursor);
        cursor.close();
        return updates;
    }

    /**
     * Marks now as the start of the last update, which TPeriod's LAST_UPDATE window begins at.
     */
    public static void updateLastTs(Context context) {
        Preferences.setLastUpdateTs(context);
    }
}
