/*
 * Mirrors the signed-in profile's follower and friend ids into local storage. Both cursored id
 * lists are paged through and merged into one map keyed by user id, so a mutual account becomes a
 * single record with both flags set. Every record is then saved. Afterwards, current follower,
 * friend and friendship counts are read back from the database and stored as Updates. This last
 * step runs even if fetching failed.
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.RequestCode;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

import twitter4j.IDs;
import twitter4j.Twitter;

public class GetAccountsIds extends MainTasks<Void> {
    public GetAccountsIds(TProfile profile, Context context, Tasks.OnCompleteListener<Void> listener) {
        super(profile, context, listener);
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<Void>(context, listener) {
            @Override
            public Void runTask() throws IOException {

                try {
                    Twitter twitter = Utils.getTwitter(context, profile);
                    // 0 loads followers and friends, 1 only followers, 2 only friends
                    int requestCode = RequestCode.ALL_USERS;
                    // In the Twitter id endpoints, -1 requests the first page and a next cursor of
                    // 0 marks the last page.
                    long cursor = -1;
                    // The id of the authenticated user, stored on each record as the account it
                    // belongs to.
                    long accountId = twitter.getId();
                    if (requestCode != RequestCode.ALL_USERS) accountId = 0;
                    // Keyed by user id, so an id present in both lists shares one record.
                    HashMap<Long, TAccount> accounts = new HashMap<>();
                    TAccount account;

                    if (requestCode == RequestCode.ALL_USERS || requestCode == RequestCode.FOLLOWERS) {
                        do {
                            IDs followers = twitter.getFollowersIDs(cursor);

                            for (long id : followers.getIDs()) {
                                account = new TAccount();
                                account.setId(id);
                                account.setProfile(profile);
                                account.setIsFollower(true);
                                account.setAccountId(accountId);
                                accounts.put(id, account);
                            }

                            cursor = followers.getNextCursor();
                        } while (cursor != 0);
                    }

                    if (requestCode == RequestCode.ALL_USERS || requestCode == RequestCode.FRIENDS) {
                        // Reset because the followers loop ends with the cursor at 0.
                        cursor = -1;
                        do {
                            IDs ids = twitter.getFriendsIDs(cursor);

                            for (long id : ids.getIDs()) {
                                // Reusing the follower record gives mutual accounts both
                                // isFollower and isFriend.
                                account = accounts.get(id);
                                if (account == null) {
                                    account = new TAccount();
                                    account.setId(id);
                                    account.setProfile(profile);
                                    account.setAccountId(accountId);

                                    accounts.put(id, account);
                                }

                                account.setIsFriend(true);
                            }

                            cursor = ids.getNextCursor();
                        } while (cursor != 0);
                    }

                    // Records are saved only after both lists are complete, so an exception while
                    // paging skips all saves.
                    for (TAccount acc : accounts.values()) {
                        acc.setContext(context);
                        acc.save();
                    }
                } catch (Exception e) {
                    // Errors are only printed; the counts below are still written from whatever
                    // the database holds.
                    e.printStackTrace();
                }

                Updates updatesFollowers = new Updates(profile, Types.FOLLOWERS);
                Updates updatesFriends = new Updates(profile, Types.FRIENDS);
                Updates updatesFriendship = new Updates(profile, Types.FRIENDSHIP);

                // Counts use PeriodTypes.NONE, so they cover all stored accounts of each type.
                updatesFollowers.setValueAfter(Twitterizator.db.getCountAccounts(profile, Types.FOLLOWERS, PeriodTypes.NONE, 0));
                updatesFriends.setValueAfter(Twitterizator.db.getCountAccounts(profile, Types.FRIENDS, PeriodTypes.NONE, 0));
                updatesFriendship.setValueAfter(Twitterizator.db.getCountAccounts(profile, Types.FRIENDSHIP, PeriodTypes.NONE, 0));

                updatesFollowers.save();
                updatesFriends.save();
                updatesFriendship.save();

                return null;
            }
        };
    }
}
