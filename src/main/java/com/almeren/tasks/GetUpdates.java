/*
 * Reconciles the profile's stored follower and friend flags with Twitter and records what changed.
 * runTask creates the client, then initUpdates saves seven Updates records holding the previous
 * values, and process runs once for followers and once for friends. Each pass pages through all
 * ids and marks accounts that newly appear, logging a TOperation for each. It then clears the flag
 * on stored accounts missing from the fetched ids and logs a loss. Both passes share the counters,
 * the Updates objects and result.updatesInfo, and updatesSave writes the after-values at the end
 * of each pass.
 */
package com.almeren.tasks;

import android.content.Context;
import android.database.Cursor;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.models.UpdatesInfo;
import com.almeren.twitterizator.ErrorHandler;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Filters;
import com.almeren.types.Subtypes;
import com.almeren.types.TOperation;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetUpdates extends MainTasks<TaskResult> {
    /**
     * Created in runTask and read by process, so process can only run after runTask has set it.
     */
    private Twitter twitter;
    /**
     * The four counters are never reset between passes, and each pass increments only its own
     * pair. The second updatesSave therefore rewrites the follower values unchanged and adds the
     * friend values.
     */
    private int newFriends = 0;
    private int lostFriends = 0;
    private int newFollowers = 0;
    private int lostFollowers = 0;
    /**
     * No initializer: init() sets it from the MainTasks constructor, and an initializer would run
     * afterwards and reset it.
     */
    private boolean autoUnfollow;
    /**
     * Per-profile history records: the plain ones take totals counted from the database, and the
     * NEW and LOST ones take the number of changes found by this run.
     */
    private Updates updatesFollowers;
    private Updates updatesFollowersNew;
    private Updates updatesFollowersLost;
    private Updates updatesFriends;
    private Updates updatesFriendsNew;
    private Updates updatesFriendsLost;
    private Updates updatesFriendship;

    public GetUpdates(TProfile profile, Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(profile, context, listener);
    }

    @Override
    protected void init() {
        super.init();
        result.updatesInfo = new UpdatesInfo();
        // Read once per task; it decides whether a lost follower who is still flagged as a friend
        // gets an unfollow task.
        autoUnfollow = Preferences.getAutoUnfollow(context);
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {

            @Override
            public TaskResult runTask() throws IOException {
                twitter = Utils.getTwitter(context, profile);
                initUpdates();
                process(typeIds.FOLLOWERS);
                process(typeIds.FRIENDS);
                return result;
            }
        };
    }

    /**
     * Seeds each record's before-value from the last stored value of the same type and subtype,
     * then saves all seven, so that process can link operations to updateNew and updateLost by
     * their ids.
     */
    private void initUpdates() {
        updatesFollowers = new Updates(profile, Types.FOLLOWERS);
        updatesFriends = new Updates(profile, Types.FRIENDS);
        updatesFriendship = new Updates(profile, Types.FRIENDSHIP);
        updatesFollowersNew = new Updates(profile, Types.FOLLOWERS, Subtypes.NEW);
        updatesFollowersLost = new Updates(profile, Types.FOLLOWERS, Subtypes.LOST);
        updatesFriendsNew = new Updates(profile, Types.FRIENDS, Subtypes.NEW);
        updatesFriendsLost = new Updates(profile, Types.FRIENDS, Subtypes.LOST);

        updatesFollowersNew.setValueBefore(Updates.getLastValue(profile, Types.FOLLOWERS, Subtypes.NEW));
        updatesFollowersLost.setValueBefore(Updates.getLastValue(profile, Types.FOLLOWERS, Subtypes.LOST));
        updatesFriendsNew.setValueBefore(Updates.getLastValue(profile, Types.FRIENDS, Subtypes.NEW));
        updatesFriendsLost.setValueBefore(Updates.getLastValue(profile, Types.FRIENDS, Subtypes.LOST));
        updatesFollowers.setValueBefore(Updates.getLastValue(profile, Types.FOLLOWERS, null));
        updatesFriends.setValueBefore(Updates.getLastValue(profile, Types.FRIENDS, null));
        updatesFriendship.setValueBefore(Updates.getLastValue(profile, Types.FRIENDSHIP, null));

        updatesFollowers.save();
        updatesFriends.save();
        updatesFriendship.save();
        updatesFollowersNew.save();
        updatesFollowersLost.save();
        updatesFriendsNew.save();
        updatesFriendsLost.save();
    }

    /**
     * Runs one pass for the given type; the type picks the Twitter call, the operation types, the
     * NEW/LOST records and which account flag is set or cleared.
     */
    private void process(typeIds type) {
        // Twitter's cursoring starts at -1 and returns 0 as the next cursor after the last page,
        // so the do-while fetches every page before any account is touched.
        long cursor = -1;
        ArrayList<Long> twitterIds = new ArrayList<>();
        TOperation.OperationTypes newOperationType;
        TOperation.OperationTypes lostOperationType;
        Updates updateNew;
        Updates updateLost;
        if (type == typeIds.FOLLOWERS) {
            newOperationType = TOperation.OperationTypes.NEW_FOLLOWER;
            lostOperationType = TOperation.OperationTypes.LOST_FOLLOWER;
            updateNew = updatesFollowersNew;
            updateLost = updatesFollowersLost;
        } else {
            newOperationType = TOperation.OperationTypes.NEW_FRIEND;
            lostOperationType = TOperation.OperationTypes.LOST_FRIEND;
            updateNew = updatesFriendsNew;
            updateLost = updatesFriendsLost;
        }
        try {
            IDs ids;
            do {
                if (type == typeIds.FOLLOWERS) {
                    ids = twitter.getFollowersIDs(cursor);
                } else {
                    ids = twitter.getFriendsIDs(cursor);
                }
                for (long i:ids.getIDs()) {
                    twitterIds.add(i);
                }
                cursor = ids.getNextCursor();
            } while (cursor != 0);
            // Example: fetched ids {5, 7}, with 5 stored as a follower and 7 unknown. Only 7 goes
            // through the branch below, getting a new record, a NEW_FOLLOWER operation and the
            // follower flag.
            for (long id:twitterIds) {
                TAccount account = TAccount.getAccount(profile, id);
                boolean isNewRecord = account == null;
                // isKnownRelation is true when no record exists or the stored flag is already set.
                // The branch below therefore runs for unknown accounts and for known accounts
                // whose flag is still false; accounts already flagged are skipped.
                boolean isKnownRelation = (account == null ? true : (type == typeIds.FOLLOWERS ? account.isFollower : account.isFriend));
                if (isNewRecord || !isKnownRelation) {
                    if (account == null) {
                        account  = new TAccount();
                        account.setId(id);
                        account.setProfile(profile);
                        account.save();
                    }
                    // Links the new relation to this run's NEW record for the pass type.
                    TOperation o = new TOperation(profile, account, updateNew.getId(), newOperationType, null);
                    o.save();
                    if (type == typeIds.FOLLOWERS) {
                        account.setIsFollower(true);
                    } else {
                        account.setIsFriend(true);
                    }
                    // if a new user in my followers list and if I sent it a friend request - close request;
                    TOperation.changeFlag(profile, account, TOperation.OperationTypes.NEW_FRIEND,
                            TOperation.OperationFlags.FRIEND_REQUEST_OPEN, TOperation.OperationFlags.FRIEND_REQUEST_CLOSE);
                    // newOperationType is fixed by the pass type, so this simply counts per pass.
                    if (newOperationType == TOperation.OperationTypes.NEW_FOLLOWER) {
                        newFollowers++;
                    }
                    if (newOperationType == TOperation.OperationTypes.NEW_FRIEND) {
                        newFriends++;
                    }
                    if (type == typeIds.FOLLOWERS) {
                        result.updatesInfo.addProfiles(profile);
                        result.updatesInfo.increaseFollowers();
                        // An account is attached to updatesInfo only when canSetNewFollower
                        // returns true. A record without a screen name is refreshed from Twitter
                        // first, and one still lacking a screen name is not listed.
                        if (result.updatesInfo.canSetNewFollower()) {
                            if (account.screen_name == null) {
                                // updateUser reloads the stored flags, so the new one is saved first.
                                account.save();
                                account = TAccount.updateUser(context, profile, id, null);
                            }
                            if (account.screen_name != null) {
                                result.updatesInfo.setNewFollowersAccounts(account);
                            }
                        }
                    } else {
                        result.updatesInfo.increaseFriends();
                    }
                    // Persists the follower or friend flag set above, including for accounts that
                    // were already saved when created.
                    account.save();
                }
            }
            // Stored accounts whose id is missing from the fetched list are treated as lost for
            // this pass. getAccounts' FRIENDS filter selects the stored followers (is_follower = 1)
            // and its FOLLOWERS filter the stored friends.
            Cursor cur = Twitterizator.db.getAccounts(profile, type.equals(typeIds.FRIENDS) ? Filters.FOLLOWERS : Filters.FRIENDS,
                    0, 0, "", null, false);
            // Example: stored followers {3, 5} and fetched {5, 7}. Only 3 is treated as lost,
            // getting its follower flag cleared, a LOST_FOLLOWER operation and a count in
            // lostFollowers.
            if (cur.moveToFirst()) {
                do {
                    long id = cur.getLong(cur.getColumnIndex("user_id"));
                    if (!twitterIds.contains(id)) {
                        TAccount account = TAccount.getAccount(profile, id);
                        if (type == typeIds.FOLLOWERS) {
                            account.setIsFollower(false);
                        } else {
                            account.setIsFriend(false);
                        }
                        account.save();
                        // if the user stopped following me - try to unfollow it
                        if (autoUnfollow && type == typeIds.FOLLOWERS && account.isFriend) {
                            // Queued as a separate task with a null listener; this pass does not
                            // wait for it.
                            new Friendship(profile, context, null).setAccount(account).execute();
                        }

                        // Links the loss to this run's LOST record for the pass type.
                        TOperation o = new TOperation(profile, account, updateLost.getId(), lostOperationType, null);
                        o.save();

                        if (lostOperationType == TOperation.OperationTypes.LOST_FOLLOWER) {
                            lostFollowers++;
                        }
                        if (lostOperationType == TOperation.OperationTypes.LOST_FRIEND) {
                            lostFriends++;
                        }
                        if (type == typeIds.FOLLOWERS) {
                            result.updatesInfo.increaseLostFollowers();
                            // A missing screen name is fetched through updateUser; when that
                            // returns null, the loss is counted but no account is listed.
                            if (result.updatesInfo.canSetLostFollower()) {
                                if (account.screen_name == null) {
                                    account = TAccount.updateUser(context, profile, id, null);
                                    if (account != null) {
                                        account.save();
                                    }
                                }
                                if (account != null && account.screen_name != null) {
                                    result.updatesInfo.setLostFollowersAccounts(account);
                                }
                            }
                        } else {
                            result.updatesInfo.increaseLostFriends();
                        }
                    }
                } while (cur.moveToNext());
            }
            cur.close();
            // Reached only after every page was fetched. If a TwitterException occurs, account
            // changes already saved remain, the Updates counts for this pass are not written and
            // result.error holds the text to show.
            updatesSave();
        } catch (TwitterException e) {
            e.printStackTrace();
            // The friends pass still runs after a failed followers pass, and a failure there
            // replaces this message.
            result.error = ErrorHandler.twitterException(context, e);
        }
    }


    /**
     * Writes the change counters into the NEW and LOST records, then the totals counted from the
     * database, which already reflect the flags saved by process.
     */
    private void updatesSave() {
        updatesFollowersLost.setValueAfter(lostFollowers);
        updatesFollowersNew.setValueAfter(newFollowers);
        updatesFriendsLost.setValueAfter(lostFriends);
        updatesFriendsNew.setValueAfter(newFriends);
        updatesFollowersLost.save();
        updatesFollowersNew.save();
        updatesFriendsLost.save();
        updatesFriendsNew.save();

        updatesFollowers.setValueAfter(Twitterizator.db.getCountAccounts(profile, Types.FOLLOWERS, PeriodTypes.NONE, 0));
        updatesFriends.setValueAfter(Twitterizator.db.getCountAccounts(profile, Types.FRIENDS, PeriodTypes.NONE, 0));
        updatesFriendship.setValueAfter(Twitterizator.db.getCountAccounts(profile, Types.FRIENDSHIP, PeriodTypes.NONE, 0));
        updatesFollowers.save();
        updatesFriends.save();
        updatesFriendship.save();
    }

    /**
     * Selects the pass in process; it is separate from Types, which the Updates records use.
     */
    private enum typeIds {
        FOLLOWERS,
        FRIENDS
    }
}
