/*
 * Loads one page of the follower or friend accounts of accountId. The first run, with no ids
 * given, fetches the whole id list from Twitter into result.ids and sets firstLaunch. A caller can
 * pass that list back through setIds for later pages to skip refetching. Each id in the window is
 * looked up locally and fetched with showUser when missing. The Twitter client comes from the
 * profile in init and can be replaced with setTwitter.
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.ErrorHandler;
import com.almeren.types.Types;
import com.almeren.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetAccountsUsers extends MainTasks<TaskResult> {
    protected long accountId;
    private long endIndex;
    private boolean launch = true;
    private long after;
    private int limit;
    private Twitter twitter;
    private Types type;

    public GetAccountsUsers(TProfile profile, Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(profile, context, listener);
    }

    @Override
    protected void init() {
        super.init();

        twitter = Utils.getTwitter(context, profile);
        result.accounts = new ArrayList<>();
    }

    public GetAccountsUsers setType(Types newType) {
        type = newType;

        return this;
    }

    public GetAccountsUsers setIds(ArrayList<Long> ids) {
        result.ids = ids;

        return this;
    }

    public GetAccountsUsers setAfter(long value) {
        after = value;

        return this;
    }

    public GetAccountsUsers setLimit(int value) {
        limit = value;

        return this;
    }

    public GetAccountsUsers setEndIndex(int value) {
        endIndex = value;

        return this;
    }

    public GetAccountsUsers setLaunch(boolean value) {
        launch = value;

        return this;
    }

    public GetAccountsUsers setTwitter(Twitter value) {
        twitter = value;

        return this;
    }

    public GetAccountsUsers setAccountId(long value) {
        accountId = value;

        return this;
    }

    /**
     * FRIENDS reads the friends list; any other type, including null, reads followers.
     */
    private void fillIds() {
        try {
            long cursor = -1;
            IDs ids;

            do {
                if (type == Types.FRIENDS) {
                    ids = twitter.getFriendsIDs(accountId, cursor);
                } else {
                    ids = twitter.getFollowersIDs(accountId, cursor);
                }

                // Ids are appended as pages arrive, so a Twitter error leaves a partial list
                // alongside result.error.
                for (Long id : ids.getIDs()) {
                    result.ids.add(id);
                }

                cursor = ids.getNextCursor();
            } while (cursor != 0);
        } catch (TwitterException e) {
            result.error = ErrorHandler.twitterException(context, e);
        }
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {
            @Override
            public TaskResult runTask() throws IOException {
                // A null list marks the first call.
                if (result.ids == null) {
                    result.ids = new ArrayList<>();
                    result.firstLaunch = true;
                    fillIds();
                }

                // The page covers indices after to after+limit, clipped to the list size. For
                // example, after 20, limit 10 and 25 ids load indices 20 to 24.
                endIndex = after + limit;
                if (endIndex > result.ids.size()) endIndex = result.ids.size();

                try {
                    TAccount account;
                    // The loop also stops once launch is false, either set by setLaunch or after
                    // an error.
                    for (long i = after; i < endIndex && launch; i++) {
                        account = TAccount.getAccount(profile, result.ids.get((int) i));
                        if (account == null) {
                            account = TAccount.fillAccount(new TAccount(), profile, twitter.showUser(result.ids.get((int) i)));
                        }

                        result.accounts.add(account);
                    }
                } catch (TwitterException e) {
                    launch = false;
                    result.error = ErrorHandler.twitterException(context, e);
                }

                return result;
            }
        };
    }
}
