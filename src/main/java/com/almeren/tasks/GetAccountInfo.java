/*
 * Fetches one user's details through TAccount.updateUser, looking the user up by screen name if
 * one was set and by accountId otherwise. It returns the account with any error it reports.
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.TAccount;

import java.io.IOException;

public class GetAccountInfo extends MainTasks<TaskResult> {
    private String screenName;
    private TAccount account;
    private long accountId;

    public GetAccountInfo(Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(context, listener);
    }

    public GetAccountInfo setScreenName(String value) {
        screenName = value;

        return this;
    }

    public GetAccountInfo setAccount(TAccount value) {
        account = value;

        return this;
    }

    public GetAccountInfo setAccountId(long value) {
        accountId = value;

        return this;
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {
            @Override
            public TaskResult runTask() throws IOException {
                // A screen name takes precedence, with id 0 passed. Without one, accountId is
                // used, which defaults to 0 if never set.
                if (screenName != null) {
                    account = TAccount.updateUser(context, profile, 0, screenName);
                } else {
                    account = TAccount.updateUser(context, profile, accountId, null);
                }

                result.error = account.getError();

                result.account = account;

                return result;
            }
        };
    }

}
