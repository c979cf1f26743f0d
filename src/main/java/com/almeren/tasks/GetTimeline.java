/*
 * Fetches one page of a user's timeline for the task's profile and passes it to the listener in
 * the shared TaskResult. The setters configure the task before execute: setAccount chooses whose
 * timeline is read, setPage and setCount shape the Paging request, and setList or setResponseList
 * replace the result containers. runTask stores the returned ResponseList and appends each status
 * to result.list, so a list passed through setList keeps its earlier entries, with the new page
 * after them. A TwitterException leaves the lists as they were and puts the message from
 * ErrorHandler in result.error.
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.ErrorHandler;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetTimeline extends MainTasks<TaskResult> {
    private TAccount account;
    /**
     * Zero unless setPage is called; it is passed straight to Paging.setPage.
     */
    private int page;
    /**
     * No initializer: init() sets it from the limit preference in the MainTasks constructor, and
     * an initializer would run afterwards and reset it. setCount must be called after the
     * constructor.
     */
    private int count;

    public GetTimeline(TProfile profile, Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(profile, context, listener);
    }

    public GetTimeline setAccount(TAccount account) {
        this.account = account;
        return this;
    }

    public GetTimeline setPage(int page) {
        this.page = page;
        return this;
    }

    public GetTimeline setCount(int count) {
        this.count = count;
        return this;
    }

    public GetTimeline setResponseList(ResponseList<Status> l) {
        result.responseList = l;
        return this;
    }

    public GetTimeline setList(ArrayList<Status> l) {
        result.list = l;
        return this;
    }

    @Override
    protected void init() {
        super.init();
        count = Preferences.getLimit(context);
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {

            @Override
            public TaskResult runTask() throws IOException {
                Twitter twitter = Utils.getTwitter(context, profile);
                try {
                    Paging paging = new Paging();
                    paging.setCount(count);
                    paging.setPage(page);
                    result.responseList = twitter.getUserTimeline(account.id, paging);
                    for (Status s: result.responseList) {
                        result.list.add(s);
                    }
                } catch (TwitterException e) {
                    result.error = ErrorHandler.twitterException(context, e);
                }
                return result;
            }
        };
    }
}
