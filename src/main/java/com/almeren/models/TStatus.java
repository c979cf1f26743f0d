/*
 * Represents a saved status or notification of a given Types for a profile. Static helpers count
 * statuses, check whether one exists, and persist twitter4j statuses. save writes the instance
 * through db.saveStatus(this) and keeps the row id.
 */
package com.almeren.models;

import android.content.Context;

import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;

import twitter4j.Status;
import twitter4j.User;

public class TStatus {

    public TAccount account;
    public long id;
    public long ts;
    public String value;
    public Types type;
    public TProfile profile;

    private long recordId = 0;

    public static int getCount(TProfile profile, Types type, PeriodTypes periodType, int period) {
        return Twitterizator.db.getStatusCount(profile, type, periodType, period, 0, false);
    }

    /**
     * A null status is ignored. The author is saved first, through saveAccount with the user's id,
     * and then the status and its location are saved.
     */
    public static void saveStatus(TProfile profile, Status status, Types type, Context context, boolean isAuthor) {
        if (status != null) {
            User user = status.getUser();
            TAccount.saveAccount(context, profile, user, null, user.getId());
            Twitterizator.db.saveStatus(profile, status, type, isAuthor);
            Twitterizator.db.saveLocation(profile, status);
        }
    }

    public static boolean exists(TProfile profile, long statusId, Types type) {
        return Twitterizator.db.existStatus(profile, statusId, type);
    }

    public void save() {
        this.recordId = Twitterizator.db.saveStatus(this);
    }

    public long getRecordId() {
        return this.recordId;
    }
}
