/*
 * Tests the Facebook sync tasks FBGetFriends, FBFriendRequests and FBNotifications against the
 * Graph answers in the data file. A profile is stored with a given token, and some friends are
 * seeded as if an earlier sync had saved them. After a task runs, graphDone waits for its requests
 * and callbacks. The stored statistic rows are then read back through Updates.getLast, and the
 * operations and accounts through the models. The second test uses a token whose Graph request
 * fails, so the friends sync must keep the seeded friend.
 */
package com.almeren.facebook;

import android.database.Cursor;
import android.os.Looper;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.AppTest;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Subtypes;
import com.almeren.types.TOperation;
import com.almeren.types.TOperation.OperationTypes;
import com.almeren.types.TSystem;
import com.almeren.types.Types;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookJobsTest extends AppTest {
    /** Job 24: friends over two pages (new, then lost), friend requests and notifications are stored with their totals. */
    @Test
    public void facebookSyncStoresFriendsRequestsAndNotifications() {
        TProfile profile = facebookProfile("fb-token-kate-miller");
        // The seeded friend is not among the returned friends, so the sync must count it as lost
        // and write one LOST_FRIEND operation.
        TAccount gone = friend(profile, 7000090);

        new FBGetFriends(app, profile, null, null).execute();
        graphDone();
        assertEquals(22, last(profile, Types.FRIENDS, Subtypes.NEW));
        assertEquals(1, last(profile, Types.FRIENDS, Subtypes.LOST));
        // The new count and the total are both 22: every returned friend is new, and the seeded
        // one is not counted in the total.
        assertEquals(22, last(profile, Types.FRIENDS, null));
        assertEquals(1, TOperation.getList(profile, gone, OperationTypes.LOST_FRIEND, null).size());
        // A second run over the same pages finds no change, so its newest NEW and LOST rows are 0.
        new FBGetFriends(app, profile, null, null).execute();
        graphDone();
        assertEquals(0, last(profile, Types.FRIENDS, Subtypes.NEW));
        assertEquals(0, last(profile, Types.FRIENDS, Subtypes.LOST));

        new FBFriendRequests(app, profile, null, null).execute();
        graphDone();
        // Friend requests are stored as FOLLOWERS, and each requester is saved as a follower who
        // is not a friend.
        assertEquals(2, last(profile, Types.FOLLOWERS, null));
        TAccount requester = TAccount.getAccount(profile, 7000024);
        assertEquals("hannah.schultz", requester.screen_name);
        assertTrue(requester.isFollower && !requester.isFriend);

        new FBNotifications(app, profile, null, null).execute();
        graphDone();
        assertEquals(4, last(profile, Types.NOTIFICATIONS, null));
        // The cursor is read without being moved, so the test relies on getLastRtMention returning
        // it already on its first row.
        Cursor newest = Twitterizator.db.getLastRtMention(profile, Types.NOTIFICATIONS);
        assertEquals(9004, newest.getLong(newest.getColumnIndex("id")));
        // user_id holds the local record id of the account that sent the notification, not its
        // Facebook id.
        assertEquals(TAccount.getAccount(profile, 7000026).getRecordId(), newest.getLong(newest.getColumnIndex("user_id")));
        newest.close();
    }

    /** Job 24 rules: a failed Graph request is no last page, so no stored friend is taken as lost. */
    @Test
    public void failedRequestMarksNoFriendLost() {
        TProfile profile = facebookProfile("expired-token");
        TAccount friend = friend(profile, 7000002);
        new FBGetFriends(app, profile, null, null).execute();
        graphDone();
        assertEquals(0, last(profile, Types.FRIENDS, Subtypes.LOST));
        assertTrue(TOperation.getList(profile, friend, OperationTypes.LOST_FRIEND, null).isEmpty());
        // The seeded friend is still marked as a friend after the failed request.
        assertTrue(TAccount.getAccount(profile, 7000002).isFriend);
    }

    private static TProfile facebookProfile(String token) {
        // A local id of 0 adds a new enabled Facebook profile for account 7000001 with the given
        // token and no secret.
        return new TProfile(Twitterizator.db.updateProfile(0L, 7000001, "kate.miller", token, null, TSystem.FACEBOOK, true));
    }

    /** A friend as an earlier sync stored it. */
    private static TAccount friend(TProfile profile, long id) {
        TAccount account = new TAccount();
        account.setId(id);
        account.setProfile(profile);
        account.setIsFriend(true);
        account.setIsFollower(true);
        // Saved as both friend and follower, the state that an earlier sync leaves behind.
        account.save();
        return account;
    }

    private static long last(TProfile profile, Types type, Subtypes subtype) {
        // getLast returns null when no row exists, so this throws if the sync stored nothing for
        // that type and subtype.
        return Updates.getLast(profile, type, subtype).getValueAfter();
    }

    /** Waits until no Graph request is open and every callback has run. */
    private static void graphDone() {
        // Graph requests run on threads named "graph-request". Waiting until none is left and the
        // main looper is idle covers both the request and the callback it posts back.
        waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("graph-request")));
    }
}
