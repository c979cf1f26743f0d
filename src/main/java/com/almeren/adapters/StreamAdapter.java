/*
 * Loads a profile's timeline page by page into a list adapter that has loading and empty states.
 * upload() starts a GetTimeline task with the current account and page. On success, the first
 * result replaces the list and later results are appended, the page number advances and
 * pull-to-refresh completes. On error, pull-to-refresh is disabled and the message is shown as a
 * toast. newView and bindView build rows with StreamHolder, which reads its data back through
 * getItem and getAccount, so setAccount has to be called before any status row is bound.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.tasks.GetTimeline;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.twitterizator.R;

import java.util.ArrayList;

import twitter4j.Status;

public class StreamAdapter extends StateAdapter{
    private ArrayList<Status> list = new ArrayList<>();
    private TAccount account;
    /**
     * The 1-based page requested next; it advances only after a successful load, so a failed page
     * is requested again on the next upload.
     */
    private int page = 1;
    /**
     * While true, bindView inflates the empty layout for every row instead of binding a status.
     */
    private boolean empty = false;
    private TProfile profile;

    public StreamAdapter(Context context, TProfile profile) {
        super(context);
        this.profile = profile;
    }

    @Override
    public void upload() {
        // Ignores the call while isLoading is set, for example after showLoading.
        if (isLoading) return;
        super.upload();
        new GetTimeline(profile, context, new Tasks.OnCompleteListener<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                ArrayList<Status> statusResponseList = result.list;
                String error = result.error;

                if (error != null){
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    // Statuses already shown stay; only a failed first page shows the empty layout.
                    empty = firstLoad;
                    notifyDataSetChanged();
                } else {
                    page++;
                    if (firstLoad) {
                        // Replacing the list also drops the null placeholder row that showLoading
                        // added.
                        list = statusResponseList;
                    } else {
                        list.addAll(statusResponseList);
                    }
                    notifyDataSetChanged();
                    pullToRefreshView.onRefreshComplete();
                    firstLoad = false;
                }
            }

            @Override
            public void onCancel() {

            }
        })
                .setAccount(account)
                .setPage(page)
                .execute();
    }

    @Override
    public void onUpload() {

    }

    @Override
    protected View newView(int type, View view, ViewGroup parent) {
        if (type == STATE_LOADING){
            view = LayoutInflater.from(context).inflate(R.layout.list_account_loading, null);
        } else {
            StreamHolder holder = new StreamHolder(this);
            view = holder.getNewView();
        }
        return view;
    }

    @Override
    protected View bindView(int position, int type, View view, ViewGroup parent) {
        if (empty)
            view = LayoutInflater.from(context).inflate(R.layout.list_account_empty, null);
        else {
            if (type == STATE_NORMAL) {
                StreamHolder holder = (StreamHolder) view.getTag();
                holder.bindView(getItem(position));
            }
        }
        return view;
    }

    public void setAccount(TAccount account) {
        this.account = account;
    }

    @Override
    public Status getItem(int position) {
        return list.get(position);
    }

    public TAccount getAccount() {
        return account;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public void showLoading() {
        isLoading = true;
        list.clear();
        // A single null entry makes getCount return 1 so one loading row can be drawn; getItem
        // returns null for it.
        list.add(null);
        notifyDataSetChanged();
    }
}
