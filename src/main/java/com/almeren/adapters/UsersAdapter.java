/*
 * Lists accounts of one type for one account id in pages of the preferred size, loading each page
 * with GetAccountsUsers. showLoading resets the paging offset and leaves one null row. upload
 * starts a request only while isLoading is false, and the result replaces the list on the first
 * page or extends it on later ones. The ids returned with each page are kept and sent with the
 * next request, and pull-up refresh stays on only while the id count is above the page size.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.almeren.models.TAccount;
import com.almeren.tasks.GetAccountsUsers;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.Types;
import com.almeren.utils.Preferences;

import java.util.ArrayList;

public class UsersAdapter extends StateAdapter {

    /**
     * Set when a page comes back with no accounts; after that, newView inflates the empty layout
     * and bindView leaves rows unbound.
     */
    private boolean empty;
    private ArrayList<TAccount> list = new ArrayList<TAccount>();
    private long accountId;
    public AccountsAdapter.ContentTypes contentType;
    private Types type;
    /**
     * Offset of the next page, advanced by limit after each result; 0 means the first page.
     */
    private long after = 0;
    private int limit;
    private boolean changedFilter = false;
    private ArrayList<Long> ids;

    public UsersAdapter(Context context) {
        super(context);

        this.limit = Preferences.getLimit(context);
        contentType = AccountsAdapter.ContentTypes.DEFAULT;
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

    public void setType(Types type) {
        this.type = type;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public void showLoading() {
        isLoading = true;
        firstLoad = true;
        after = 0;

        list.clear();
        // The single null entry keeps getCount at one while no accounts are loaded.
        list.add(null);
        notifyDataSetChanged();
    }

    @Override
    public void upload() {
        if (isLoading) return;

        isLoading = true;
        onUpload();
    }

    @Override
    public void onUpload() {
        if (changedFilter) {
            after = 0;
            showLoading();
        }

        // Pulling up asks for the next page; the result may turn this mode off again.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        new GetAccountsUsers(Twitterizator.profile, context, new Tasks.OnCompleteListener<TaskResult>() {

            @Override
            public void onComplete(TaskResult result) {

                ArrayList<TAccount> accounts = result.accounts;
                ArrayList<Long> ids = result.ids;
                String error = result.error;

                firstLoad = false;
                // The first page replaces the list and later pages are appended. An empty result
                // becomes one null row, shown with the empty layout.
                if (after == 0) list = accounts;
                else list.addAll(accounts);

                if (list.size() == 0) {
                    list.add(null);
                    empty = true;
                }

                UsersAdapter.this.ids = ids;

                // With a limit of 20, a result holding 15 ids turns refresh off because no further
                // page is expected, while 25 ids leave it on.
                if (UsersAdapter.this.ids.size() <= limit) {
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                }

                // The request was sent with the old offset, so with a limit of 20 the first page
                // goes out at 0 and the next at 20.
                after += limit;

                notifyDataSetChanged();
                pullToRefreshView.onRefreshComplete();

                if (error != null) {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel() {

            }
        }).setAccountId(accountId).setAfter(after).setLimit(limit).setType(type).setIds(ids).execute();
    }

    @Override
    protected View newView(int type, View convertView, ViewGroup parent) {
        View view;

        // The empty check comes first, so once empty is set every new row uses the empty layout
        // whatever its type.
        if (empty) {
            view = LayoutInflater.from(context).inflate(R.layout.list_account_empty, null);
        } else if (type == STATE_LOADING) {
            view = LayoutInflater.from(context).inflate(R.layout.list_account_loading, null);
        } else {
            AccountHolder holder = new AccountHolder(this);
            view = holder.getNewView();
        }

        return view;
    }

    @Override
    protected View bindView(int position, int type, View convertView, ViewGroup parent) {
        if (type != STATE_NORMAL) return convertView;
        if (empty) return convertView;

        // Normal rows expect an AccountHolder in the view's tag.
        AccountHolder holder = (AccountHolder) convertView.getTag();
        holder.bindView(getItem(position));

        return convertView;
    }
}
