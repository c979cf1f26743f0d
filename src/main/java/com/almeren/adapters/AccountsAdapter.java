/*
 * Keeps a paged list of accounts loaded by the GetAccount task. Each load passes the stored
 * settings (content type, type, period, update, filter, operation) to the task, along with the
 * page size from preferences, the last record id as after, and a page counter. The first load and
 * any load after a filter change replace the rows, and later loads append to them; each load
 * merges its statistics into a map that AccountHolder rows share. One null row stands for the
 * loading or empty state, and newView draws it with its own layout.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.almeren.models.TAccount;
import com.almeren.tasks.GetAccount;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Filters;
import com.almeren.types.TOperation;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountsAdapter extends StateAdapter {
    private ArrayList<TAccount> list = new ArrayList<TAccount>();
    public ContentTypes contentType = ContentTypes.DEFAULT;
    /**
     * Record id from the last result, sent as the starting point of the next page; 0 starts from
     * the beginning.
     */
    private long after = 0;
    private int limit = 20;
    /**
     * Set when a first or filter-changed load returns no rows; every row then uses the empty
     * layout and is not bound.
     */
    private boolean empty;
    private Filters filter = Filters.ALL;
    /**
     * Set by setFilter so the next onUpload restarts from the top; cleared once a result arrives.
     */
    private boolean changedFilter = false;
    private int page = 0;
    public Types type;
    private Updates update;
    public PeriodTypes period;
    /**
     * Public so AccountHolder can share it; putAll keeps the counts from earlier pages.
     */
    public Map<Long, Integer> statusStatistic = new HashMap<Long, Integer>();
    private TOperation.OperationTypes operation;

    public AccountsAdapter(Context context) {
        super(context);
        // Page size; a shorter page with no error counts as the last one.
        limit = Preferences.getLimit(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TAccount getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Starts a load only when none is marked running.
     */
    @Override
    public void upload() {
        if (!isLoading) {
            isLoading = true;
            onUpload();
        }
    }

    /**
     * Replaces the rows with one null placeholder and marks the next result as a first load, so it
     * replaces the rows instead of appending.
     */
    @Override
    public void showLoading() {
        isLoading = true;
        firstLoad = true;
        after = 0;
        list.clear();
        list.add(null);
        notifyDataSetChanged();
    }

    @Override
    public void onUpload() {
        // A new filter drops the paging position and the shown rows before the fetch.
        if (changedFilter) {
            after = 0;
            showLoading();
        }
        // Paging by pulling up is on again until the result decides otherwise.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        new GetAccount(Twitterizator.profile, context, new Tasks.OnCompleteListener<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                // These locals shadow the adapter fields, which are written through
                // AccountsAdapter.this.
                ArrayList<TAccount> list = result.accounts;
                long after = result.recordId;
                String error = result.error;
                Map<Long, Integer> stat = result.stat;

                // && binds tighter than ||, so an after of 0 alone disables paging; with a limit
                // of 20, seven rows and no error also disable it.
                if (after == 0 || list.size() < limit && error == null) pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);

                // An empty later page leaves the rows already shown.
                empty = list.size() == 0 && (firstLoad || changedFilter);

                // Replacing takes the task's list object itself as the adapter's list.
                if (!firstLoad && !changedFilter) AccountsAdapter.this.list.addAll(list);
                else AccountsAdapter.this.list = list;

                AccountsAdapter.this.statusStatistic.putAll(stat);
                AccountsAdapter.this.after = after;

                // An empty list keeps one null row, which newView draws as the empty layout.
                if (empty) AccountsAdapter.this.list.add(null);
                notifyDataSetChanged();

                // A short page without error disables further paging. Otherwise the refresh
                // indicator just ends.
                if (list.size() < limit && error == null) pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                else pullToRefreshView.onRefreshComplete();

                firstLoad = false;
                changedFilter = false;
                if (error != null) Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                page++;
            }

            @Override
            public void onCancel() {

            }
        })
                .setContentType(contentType)
                .setType(type)
                .setPeriod(period)
                .setUpdate(update)
                .setLimit(limit)
                .setFilter(filter)
                .setAfter(after)
                .setOperation(operation)
                .setPage(page)
                .execute();
    }

    @Override
    protected View newView(int viewType, View convertView, ViewGroup parent) {
        // When empty, every row gets the empty layout whatever type is asked for.
        if (empty) viewType = STATE_EMPTY;

        View view;

        if (viewType == STATE_EMPTY) {
            view = LayoutInflater.from(context).inflate(R.layout.list_account_empty, null);

        } else if (viewType == STATE_LOADING) {
            view = LayoutInflater.from(context).inflate(R.layout.list_account_loading, null);
        } else {
            // Each normal row gets a new holder that shares this adapter's context, contentType
            // and statistics map.
            AccountHolder holder = new AccountHolder(this);
            view = holder.getNewView();
        }

        return view;
    }

    @Override
    protected View bindView(int i, int viewType, View view, ViewGroup viewGroup) {

        // Only normal rows are bound, and not when empty, since the placeholder item is null.
        if (viewType == STATE_NORMAL) {
            if (!empty) {
                AccountHolder holder = (AccountHolder) view.getTag();
                holder.bindView(getItem(i));
            }
        }

        return view;
    }

    /**
     * Takes effect on the next onUpload, which resets and replaces the rows.
     */
    public void setFilter(Filters filter) {
        changedFilter = true;
        this.filter = filter;
    }

    public void setUpdate(Updates update) {
        this.update = update;
    }

    public void setContentType(ContentTypes contentType) {
        this.contentType = contentType;
    }

    public void setType(Types type) {
        this.type = type;
    }

    public void setPeriod(PeriodTypes period) {
        this.period = period;
    }

    public void setOperation(TOperation.OperationTypes operation) {
        this.operation = operation;
    }

    /**
     * DEFAULT rows show relation text, counts and the follow button; STAT rows show a status count
     * from statusStatistic.
     */
    public static enum ContentTypes {
        DEFAULT,
        STAT
    }
}
