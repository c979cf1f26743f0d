/*
 * Toggles whether the profile follows one account. A followed account is unfollowed; otherwise a
 * follow is sent, unless a daily limit on NEW_FRIEND operations is reached and force is off. Only
 * when the Twitter call succeeds does the task flip the account's local isFriend, save it and
 * store a TOperation. setAccount must be called before the task runs, since runTask reads account
 * directly.
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.ErrorHandler;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.TOperation;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

import java.io.IOException;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class Friendship extends MainTasks<TaskResult> {
    private boolean destroyFriendship = false;
    private boolean force = false;
    private TAccount account;

    public Friendship(TProfile profile, Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(profile, context, listener);
    }

    /**
     * Falls back to the application-wide profile when the task was built with a null profile.
     */
    public TProfile getProfile() {
        if (profile == null) profile = Twitterizator.profile;

        return profile;
    }

    public Friendship setForce(boolean value) {
        force = value;

        return this;
    }

    public Friendship setAccount(TAccount value) {
        account = value;

        return this;
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {
            @Override
            public TaskResult runTask() throws IOException {
                // Set before the API call so the listener receives the account even when an error
                // is reported.
                result.account = account;
                Twitter twitter = Utils.getTwitter(context, getProfile());
                try {
                    if (account.isFriend) {
                        destroyFriendship = true;
                        twitter.destroyFriendship(account.id);
                    } else {
                        // Counts today's NEW_FRIEND operations for this profile and compares them
                        // with the configured maximum.
                        long count = Twitterizator.db.getCountOperations(getProfile(), TOperation.OperationTypes.NEW_FRIEND, PeriodTypes.DAY, 0, 0);
                        // A maximum of 0 means no limit. With a maximum of 50, a count of 49 still
                        // follows, while 50 sets the limit error.
                        if (force || Preferences.getMaximumRequests(context) == 0 || count < Preferences.getMaximumRequests(context)) {
                            twitter.createFriendship(account.id);
                        } else
                            result.error = context.getString(R.string.exceeded_requests_limit);
                    }
                } catch (TwitterException e) {
                    result.error = ErrorHandler.twitterException(context, e);
                }

                // Any error, whether from Twitter or the limit, leaves the stored account and
                // operations unchanged.
                if (result.error == null) {
                    // The flip mirrors the relationship change Twitter just confirmed.
                    account.setIsFriend(!account.isFriend);
                    account.save();
                    result.account = account;

                    TOperation.OperationTypes type;
                    TOperation.OperationFlags operationFlags = null;

                    if (destroyFriendship) {
                        type = TOperation.OperationTypes.LOST_FRIEND;
                        // The earlier follow request is closed, so CheckMutualism no longer treats
                        // this account as pending.
                        TOperation.changeFlag(getProfile(), account, TOperation.OperationTypes.NEW_FRIEND, TOperation.OperationFlags.FRIEND_REQUEST_OPEN, TOperation.OperationFlags.FRIEND_REQUEST_CLOSE);
                    } else {
                        type = TOperation.OperationTypes.NEW_FRIEND;
                        // After the flip isFriend is true here. The request stays open only when
                        // the account does not follow back, and those are the accounts
                        // CheckMutualism later checks.
                        if (account.isFriend && !account.isFollower)
                            operationFlags = TOperation.OperationFlags.FRIEND_REQUEST_OPEN;
                    }

                    TOperation operation = new TOperation(getProfile(), account, 0L, type, operationFlags);
                    operation.save();
                }

                return result;
            }
        };
    }
}
