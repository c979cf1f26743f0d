/*
 * Stores and reads a count of mutual relations for a profile and period. saveData computes two
 * counts with process and writes them to the database. A FriendshipStat instance only reads the
 * saved pair back for Twitterizator.profile when it is constructed. process reads friendship
 * operation rows and counts user ids that appear both as new friends and in the other operation
 * rows.
 */
package com.almeren.twitterizator;

import android.database.Cursor;

import com.almeren.models.TProfile;
import com.almeren.types.TOperation;
import com.almeren.utils.PeriodTypes;

import java.util.ArrayList;

public class FriendshipStat {
    private long valueBefore;
    private long valueAfter;
    private PeriodTypes periodType;

    public FriendshipStat(PeriodTypes periodType) {
        this.periodType = periodType;
        init();
    }

    private void init() {
        // Indexes 1 and 2 hold the before and after values; if no data comes back, both stay 0.
        Long data[] = Twitterizator.db.getFriendshipStatistic(Twitterizator.profile, periodType);
        if (data != null) {
            valueBefore = data[1];
            valueAfter = data[2];
        }
    }

    public static void saveData(TProfile profile, PeriodTypes periodType) {
        // valueBefore comes from the previous period (count -1), valueAfter from the current (0).
        long valueBefore = process(profile, -1, periodType);
        long valueAfter = process(profile, 0, periodType);
        Twitterizator.db.saveFriendshipStatistic(profile, periodType, valueBefore, valueAfter);
    }

    /**
     * Rows of type NEW_FRIEND go to friends and every other type goes to followers. The result
     * counts ids present in both lists, iterating over the longer list, or over followers on a
     * tie. Example: friends [1,2,3] and followers [2,3] give 2. An id repeated in the longer list
     * is counted once per repeat. A null cursor or an empty result gives 0.
     */
    private static long process(TProfile profile, int count, PeriodTypes periodType) {
        long result = 0;
        Cursor cursor = Twitterizator.db.getCountFriendship(profile, periodType, count);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<Long> friends = new ArrayList<Long>();
                ArrayList<Long> followers = new ArrayList<Long>();
                do {
                    long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    String operation = cursor.getString(cursor.getColumnIndex("type"));
                    if (operation.equals(TOperation.OperationTypes.NEW_FRIEND.toString())) {
                        friends.add(userId);
                    }
                    else {
                        followers.add(userId);
                    }
                } while (cursor.moveToNext());

                ArrayList<Long> arrayList = friends.size() > followers.size() ? friends : followers;
                for (Long i : arrayList) {
                    if (friends.indexOf(i) != -1 && followers.indexOf(i) != -1) {
                        result++;
                    }
                }
            }
            else {
                result = 0;
            }
            // The cursor is closed whether or not it had rows.
            cursor.close();
        }
        return result;
    }

    public long getValueBefore() {
        return valueBefore;
    }

    public long getValueAfter() {
        return valueAfter;
    }
}
