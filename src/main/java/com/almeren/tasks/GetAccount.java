/*
 * Builds a list of accounts from local database queries for display. The content type selects the
 * query: DEFAULT uses a filter/update query when neither period nor operation is set, and an
 * operation/period query otherwise. STAT uses a paged top-users query and also records a
 * per-account number in result.stat. Each row's user_id is resolved to a stored TAccount. When
 * that account has no screen name, it is refreshed through TAccount.updateUser. The setters
 * configure the query and must be called before the task runs.
 */
package com.almeren.tasks;

import android.content.Context;
import android.database.Cursor;

import com.almeren.adapters.AccountsAdapter;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Filters;
import com.almeren.types.TOperation;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;

import java.io.IOException;
import java.util.ArrayList;

public class GetAccount extends MainTasks<TaskResult> {
    private TOperation.OperationTypes operation;
    private int limit;
    private AccountsAdapter.ContentTypes contentType;
    private PeriodTypes period;
    private Filters filter;
    private long after;
    private Updates update;
    private Types type;
    private int page;

    public GetAccount(TProfile profile, Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(profile, context, listener);
    }

    public GetAccount setFilter(Filters filter) {
        this.filter = filter;
        return this;
    }

    public GetAccount setAfter(long after) {
        this.after = after;
        return this;
    }

    public GetAccount setLimit(int limit) {
        this.limit = limit;

        return this;
    }

    public GetAccount setUpdate(Updates value) {
        this.update = value;

        return this;
    }

    public GetAccount setContentType(AccountsAdapter.ContentTypes value) {
        this.contentType = value;

        return this;
    }

    public GetAccount setType(Types value) {
        this.type = value;

        return this;
    }

    public GetAccount setPeriod(PeriodTypes value) {
        this.period = value;

        return this;
    }

    public GetAccount setPage(int value) {
        this.page = value;

        return this;
    }

    public GetAccount setOperation(TOperation.OperationTypes value) {
        this.operation = value;

        return this;
    }

    @Override
    protected void init() {
        super.init();

        // Each task instance starts with an empty list that the rows are appended to.
        result.accounts = new ArrayList<>();
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {
            @Override
            public TaskResult runTask() throws IOException {
                // contentType must be DEFAULT or STAT, because only those branches assign the
                // cursor that is read below.
                Cursor cursor = null;

                if (contentType == AccountsAdapter.ContentTypes.DEFAULT) {
                    // Only when both period and operation are null is the filter-based query used;
                    // setting either one switches to the operation/period query.
                    if (period == null && operation == null) {
                        cursor = Twitterizator.db.getAccounts(profile, filter, limit, after, null, update, true);
                    }
                    else {
                        cursor = Twitterizator.db.getAccounts(profile, operation, limit, after, null, period, 0, false);
                    }
                } else if (contentType == AccountsAdapter.ContentTypes.STAT) {
                    cursor = Twitterizator.db.getTopUsers(profile, type, period, 0, page, limit);
                }

                if (cursor.moveToFirst()) {
                    do {
                        TAccount account;
                        long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                        result.recordId = 0;

                        account = Twitterizator.db.getAccount(profile, userId);
                        // Overwritten on each row, so after the loop recordId holds the _id of the
                        // last row read.
                        result.recordId = cursor.getLong(cursor.getColumnIndex("_id"));
                        // A stored record without a screen name lacks user details, so they are
                        // fetched from Twitter by id.
                        if (account.screen_name == null) account = TAccount.updateUser(context, profile, userId, null);
                        // Errors do not stop the loop; the last account error seen is the one
                        // returned.
                        if (account.getError() != null) result.error = account.getError();
                        // Accounts still lacking a screen name after the refresh are left out of
                        // the list.
                        if (account.screen_name != null) result.accounts.add(account);

                        if (contentType == AccountsAdapter.ContentTypes.STAT) {
                            // Maps the account id to the first column of the top-users row.
                            result.stat.put(account.id, cursor.getInt(0));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                return result;
            }
        };
    }
}
