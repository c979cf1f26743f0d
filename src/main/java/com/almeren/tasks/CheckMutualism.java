/*
 * Records the profile's friendship statistics for the day, month and week periods, then, if
 * enabled, unfollows accounts that were followed but have not followed back. Candidates come from
 * NEW_FRIEND operations still flagged FRIEND_REQUEST_OPEN. Each unfollow is handed to a separate
 * Friendship task, and the operation's flag is then closed. setAutoUnfollow must be called before
 * the task runs, because runTask reads the flag at that point.
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.FriendshipStat;
import com.almeren.twitterizator.TLog;
import com.almeren.types.TOperation;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;

public class CheckMutualism extends MainTasks<Void> {
    /**
     * Stays false unless setAutoUnfollow(true) is called, so by default only the statistics are
     * saved.
     */
    private boolean autoUnfollow = false;
    /**
     * No initializer: init() sets it from the MainTasks constructor, and an initializer would run
     * afterwards and reset it.
     */
    private int countUnfollow;

    public CheckMutualism(TProfile profile, Context context, Tasks.OnCompleteListener<Void> listener) {
        super(profile, context, listener);
    }

    @Override
    protected void init() {
        super.init();

        // The stored cap on unfollows per run (3 unless set).
        countUnfollow = Preferences.getCountUnfollow(context);
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<Void>(context, listener) {
            @Override
            public Void runTask() throws IOException {
                FriendshipStat.saveData(profile, PeriodTypes.DAY);
                FriendshipStat.saveData(profile, PeriodTypes.MONTH);
                FriendshipStat.saveData(profile, PeriodTypes.WEEK);

                if (autoUnfollow) autoUnfollow();

                return null;
            }
        };
    }

    public CheckMutualism setAutoUnfollow(boolean value) {
        autoUnfollow = value;

        return this;
    }

    /**
     * Walks the open follow requests in list order and stops once countUnfollow unfollows have
     * been issued.
     */
    private void autoUnfollow() {
        long ts = System.currentTimeMillis();
        long ifNotFollowedPeriod = Preferences.getAutoIfNotFollowedPeriodUnfollow(context);
        int destroyed = 0;
        TAccount account;

        TOperation operation = new TOperation();
        operation.profile = profile;
        operation.flag = TOperation.OperationFlags.FRIEND_REQUEST_OPEN;
        operation.type = TOperation.OperationTypes.NEW_FRIEND;
        ArrayList<TAccount> friends = operation.getAccountByOperation();
        for (int i = 0; i < friends.size(); i++) {
            account = friends.get(i);
            // An account qualifies when it is followed, does not follow back, and its ts is at
            // least the configured period before now. For example, with now 5000, ts 1000 and a
            // period of 3000, the gap is 4000, so it qualifies.
            if (account != null && account.isFriend && !account.isFollower && ts - account.ts >= ifNotFollowedPeriod) {
                destroyed++;
                // Because account.isFriend is true, Friendship takes its unfollow branch; with a
                // null listener its result is not observed here.
                new Friendship(profile, context, null).setAccount(account).execute();

                TLog.createLog(TLog.Types.ERROR, "destroy following for " + account.getRecordId() + " - " + account.screen_name);
                // Closing the flag keeps this account out of the next run's candidate list.
                TOperation.changeFlag(profile, account, TOperation.OperationTypes.NEW_FRIEND, TOperation.OperationFlags.FRIEND_REQUEST_OPEN, TOperation.OperationFlags.FRIEND_REQUEST_CLOSE);
            }

            // Checked after every account, qualifying or not, so a cap of 3 ends the loop right
            // after the third unfollow.
            if (destroyed >= countUnfollow) break;
        }
    }
}
