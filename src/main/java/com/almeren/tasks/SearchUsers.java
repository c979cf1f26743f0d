/*
 * Searches Twitter users matching setQuery's text on the page set by setPage and returns them in
 * result.accounts. Each user found is replaced by the profile's stored TAccount when one exists,
 * otherwise by a new TAccount filled from the returned user.
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.ErrorHandler;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class SearchUsers extends MainTasks<TaskResult> {
    private String query;
    private int page = 1;

    public SearchUsers(TProfile profile, Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(profile, context, listener);
    }

    public SearchUsers setQuery(String query) {
        this.query = query;
        return this;
    }

    public SearchUsers setPage(int page) {
        this.page = page;
        return this;
    }

    @Override
    protected void init() {
        super.init();
        // TaskResult leaves accounts null, so the list is created here for runTask to append to.
        result.accounts = new ArrayList<>();
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {

            @Override
            public TaskResult runTask() throws IOException {
                // The client comes from Twitterizator.profile, while stored accounts are looked up
                // under the task's profile.
                Twitter twitter = Utils.getTwitter(context, Twitterizator.profile);
                try {
                    ResponseList<User> users = twitter.searchUsers(query, page);
                    for (User u: users) {
                        TAccount account = TAccount.getAccount(profile, u.getId());
                        if (account == null) {
                            account = TAccount.fillAccount(new TAccount(), profile, u);
                        }
                        result.accounts.add(account);
                    }
                } catch (TwitterException e) {
                    // The request throws before any user is added, so this run adds no accounts
                    // and result.error holds the message.
                    e.printStackTrace();
                    result.error = ErrorHandler.twitterException(context, e);
                }
                return result;
            }
        };
    }
}
