/*
 * Runs the app's background services and the status task under Robolectric against the test server
 * inherited from AppTest. It then checks what they leave in the database, in follow actions on the
 * server, and in posted notifications and scheduled alarms. Each service is built, created and
 * given a start command, and settle lets its background work end before any check. Switches are
 * default shared preferences committed before the run they should change. firstLoad runs
 * GetAccountsIds once so a later ServiceAccounts run has stored followers to compare against.
 * Operations are saved through the models; to place them on the previous day, their ts column is
 * then rewritten in SQLite directly.
 */
package com.almeren.twitterizator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.almeren.data.DB;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.tasks.GetAccountsIds;
import com.almeren.tasks.Statuses;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.types.Subtypes;
import com.almeren.types.TOperation;
import com.almeren.types.TOperation.OperationTypes;
import com.almeren.types.TSystem;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceJobsTest extends AppTest {
    /** Job 17: a follower gained and one lost between two runs are written as updates and operations, and notified. */
    @Test
    public void accountsServiceFindsNewAndLostFollowers() {
        // A Facebook profile stored first is passed over; the Twitter one after it still updates.
        Twitterizator.db.updateProfile(0L, 7000001, "kate.miller", "fb-token-kate-miller", null, TSystem.FACEBOOK, true);
        TProfile profile = firstLoad();
        // The notification switch is turned on only after the first load, so only the service run
        // below can post.
        prefs().putBoolean("show_notifications", true).commit();
        server.addFollower(ACCOUNT_ID, 108);
        // Between the two runs the server gains follower 108 and loses follower 104.
        server.removeFollower(ACCOUNT_ID, 104);
        run(ServiceAccounts.class);

        // NEW and LOST each record one account. The update with no subtype records the follower
        // total after the run.
        assertEquals(1, Updates.getLast(profile, Types.FOLLOWERS, Subtypes.NEW).getValueAfter());
        assertEquals(1, Updates.getLast(profile, Types.FOLLOWERS, Subtypes.LOST).getValueAfter());
        assertEquals(8, Updates.getLast(profile, Types.FOLLOWERS, null).getValueAfter());
        // The raw table is read to check the stored type and subtype text, which the Updates
        // getters do not expose.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DB.DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals("FOLLOWERS NEW", DatabaseUtils.stringForQuery(db, "SELECT type || ' ' || subtype FROM updates WHERE _id = "
                + Updates.getLast(profile, Types.FOLLOWERS, Subtypes.NEW).getId(), null));
        db.close();
        assertTrue(TAccount.getAccount(profile, 108).isFollower);
        // 108 was already stored as a friend: the follow-back is a new follower all the same.
        assertEquals(1, TOperation.getList(profile, TAccount.getAccount(profile, 108), OperationTypes.NEW_FOLLOWER, null).size());
        TAccount lost = TAccount.getAccount(profile, 104);
        assertFalse(lost.isFollower);
        assertEquals(1, TOperation.getList(profile, lost, OperationTypes.LOST_FOLLOWER, null).size());
        assertNotNull(Twitterizator.db.getFriendshipStatistic(profile, PeriodTypes.DAY));

        // The lines come in a fixed order: updated accounts, then new followers, then lost
        // followers, each with screen names.
        Notification notification = posted().get(0);
        assertEquals("[Updated accounts: @kate_runs, New followers: @sam_garden, Lost followers: @mark_travels]",
                Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    }

    /** Job 17 rules: no notification unless switched on; at most three names, the rest summed up. */
    @Test
    public void notificationIsOptInAndNamesAtMostThree() {
        firstLoad();
        server.addFollower(ACCOUNT_ID, 108);
        run(ServiceAccounts.class);
        // show_notifications is still unset here, so the run posts nothing although a follower was
        // gained.
        assertTrue(posted().isEmpty());

        prefs().putBoolean("show_notifications", true).commit();
        // Four new followers in one run exceed the three names shown in a line.
        for (long id : new long[]{109, 111, 115, 116}) server.addFollower(ACCOUNT_ID, id);
        run(ServiceAccounts.class);
        Notification notification = posted().get(0);
        String line = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString();
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of "@" signs. For example, "@a, @b, @c" splits into 4 pieces, giving 3.
        assertEquals(3, line.split("@", -1).length - 1);
        assertEquals("+1 more", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    /** Job 17 rules: unfollow-back only when switched on; not-followed-back friends only after the period, capped per run. */
    @Test
    public void autoUnfollowKeepsItsSwitchesPeriodAndCap() {
        TProfile profile = firstLoad();
        long[] notFollowingBack = {108, 109, 111, 115, 116};
        // Each friend gets an open friend-request NEW_FRIEND operation, the state the unfollow
        // rule looks for.
        for (long id : notFollowingBack)
            new TOperation(profile, TAccount.getAccount(profile, id), 0, OperationTypes.NEW_FRIEND,
                    TOperation.OperationFlags.FRIEND_REQUEST_OPEN).save();
        prefs().putBoolean("auto_if_not_followed_unfollow", true).commit();
        server.removeFollower(ACCOUNT_ID, 103);
        // With only auto_if_not_followed_unfollow on, nobody is unfollowed. 103, who stopped
        // following, stays followed, and so do all five friends.
        run(ServiceAccounts.class);
        assertTrue(server.isFollowing(ACCOUNT_ID, 103));
        assertEquals(5, following(notFollowingBack));

        // Period "0" makes every open request old enough, and "2" caps the run. Follower-loser 102
        // is unfollowed, and five minus two leaves 3 friends still followed.
        prefs().putBoolean("auto_unfollow", true).putString("auto_if_not_followed_period_unfollow", "0")
                .putString("count_unfollow", "2").commit();
        server.removeFollower(ACCOUNT_ID, 102);
        run(ServiceAccounts.class);
        assertFalse(server.isFollowing(ACCOUNT_ID, 102));
        assertEquals(3, following(notFollowingBack));
    }

    /** Job 18: the status service stores the retweets of the account's tweets and its mentions. */
    @Test
    public void statusServiceStoresRetweetsAndMentions() throws Exception {
        TProfile profile = signIn();
        // The controller is kept so the second start command, with startId 2, reaches the same
        // service instance.
        ServiceController<ServiceStatus> service = Robolectric.buildService(ServiceStatus.class, new Intent(app, ServiceStatus.class)).create();
        service.startCommand(0, 1);
        settle();
        // The fixture yields 13 retweets; one more added on the server gives 14 after the next
        // run.
        assertEquals(13, Twitterizator.db.getStatusCount(profile, Types.RETWEETS, PeriodTypes.NONE, 0, 0, false));
        // A new retweet of an older tweet is stored by the next run, started on the same service.
        server.addRetweet(110, 1016);
        service.startCommand(0, 2);
        settle();
        assertEquals(14, Twitterizator.db.getStatusCount(profile, Types.RETWEETS, PeriodTypes.NONE, 0, 0, false));
        assertEquals(5, Twitterizator.db.getStatusCount(profile, Types.MENTIONS, PeriodTypes.NONE, 0, 0, false));
    }

    /** Job 18: a status task run again, as a refresh would, fetches anew and tells its listener each time. */
    @Test
    public void statusTaskRunsAgainAndTellsItsListener() throws Exception {
        TProfile profile = signIn();
        List<Integer> found = new ArrayList<>();
        // The listener records the results field of each completed run in order.
        Statuses statuses = new Statuses(profile, app, new Tasks.OnCompleteListener<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                found.add(result.results);
            }

            @Override
            public void onCancel() {
            }
        }).setType(Types.RETWEETS);
        statuses.execute();
        settle();
        server.addRetweet(110, 1016);
        // The same Statuses object is executed again rather than rebuilt.
        statuses.execute();
        settle();
        // The task's result counts on from the first run.
        assertEquals(Arrays.asList(13, 14), found);
    }

    /** Job 19: the daily report puts yesterday's new and lost followers of all profiles into its text. */
    @Test
    public void reportServicePostsYesterdaysCounts() {
        TProfile profile = signIn();
        // The first profile gets 3 new and 2 lost followers, and the second gets 1 of each. The
        // totals 4 and 3 show that the report sums across profiles.
        operations(profile, OperationTypes.NEW_FOLLOWER, 102, 103, 105);
        operations(profile, OperationTypes.LOST_FOLLOWER, 104, 106);
        // updateProfile returns the stored profile's id, which TProfile wraps.
        TProfile second = new TProfile(Twitterizator.db.updateProfile(0L, 102, "tom_bakes", "t", "s", TSystem.TWITTER, true));
        operations(second, OperationTypes.NEW_FOLLOWER, 107);
        operations(second, OperationTypes.LOST_FOLLOWER, 108);
        // This runs after both profiles' operations are saved, so all of them land on yesterday.
        moveOperationsToYesterday();
        run(ServiceReport.class);

        Notification notification = posted().get(0);
        assertEquals("Daily report", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Yesterday: 4 new followers, 3 lost followers",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // When counts exist, the tap intent carries no help_find_new_friends extra.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("help_find_new_friends"));
    }

    /** Job 19 rules: only yesterday counts; a day without new and lost followers gets the generic text, one with either its counts. */
    @Test
    public void reportFallsBackWithoutNewOrLostFollowers() {
        TProfile profile = signIn();
        // No operations at all gives the generic text, and the tap intent's extra is true.
        run(ServiceReport.class);
        Notification notification = posted().get(0);
        assertEquals(app.getString(R.string.no_any_stats_report),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("help_find_new_friends", false));

        operations(profile, OperationTypes.NEW_FOLLOWER, 102, 103);
        moveOperationsToYesterday();
        // This lost follower is saved after the move, so it keeps today's time and is left out,
        // giving 2 new and 0 lost.
        operations(profile, OperationTypes.LOST_FOLLOWER, 104);
        run(ServiceReport.class);
        assertEquals("Yesterday: 2 new followers, 0 lost followers",
                posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Job 20: after boot the receiver schedules both update services at the stored interval and the report daily from 14:00 tomorrow. */
    @Test
    public void bootSchedulesTheAlarmsAgain() {
        // 1800000 ms is a 30-minute interval.
        prefs().putString("refreshInterval", "1800000").commit();
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The second boot must replace the alarms: the count of 3 checked below would fail if it
        // added three more.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        Map<String, Long> alarms = new HashMap<>();
        for (ScheduledAlarm alarm : scheduled) {
            String service = shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName();
            alarms.put(service, alarm.triggerAtTime);
            // The service name is the failure message. The report repeats daily; both update
            // services repeat at the stored interval.
            assertEquals(service, service.equals(".ServiceReport") ? AlarmManager.INTERVAL_DAY : 1800000, alarm.interval);
        }
        assertEquals(3, scheduled.size());
        for (String service : new String[]{".ServiceAccounts", ".ServiceStatus"})
            assertTrue(alarms.get(service) >= before + 1800000 && alarms.get(service) <= after + 1800000);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 14);
        tomorrow.set(Calendar.MINUTE, 0);
        // Dividing by 60000 compares whole minutes, so seconds and milliseconds left in either
        // calendar don't matter.
        assertEquals(tomorrow.getTimeInMillis() / 60000, alarms.get(".ServiceReport") / 60000);
    }

    /** The first load the app runs after an account is added. */
    private TProfile firstLoad() {
        TProfile profile = signIn();
        // No listener is passed; settle waits for the task to finish instead.
        new GetAccountsIds(profile, app, null).execute();
        settle();
        return profile;
    }

    private void run(Class<? extends Service> service) {
        // A fresh service instance each call, given flags 0 and startId 1.
        Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
        settle();
    }

    private SharedPreferences.Editor prefs() {
        // Returns a new editor on each call, so puts and commit must be chained on the same one.
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private List<Notification> posted() {
        // Returns every notification posted so far; callers read the first one.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int following(long[] ids) {
        int count = 0;
        for (long id : ids) if (server.isFollowing(ACCOUNT_ID, id)) count++;
        return count;
    }

    /** Operations as an update run leaves them. */
    private static void operations(TProfile profile, OperationTypes type, long... ids) {
        for (long id : ids) {
            TAccount account = new TAccount();
            account.setId(id);
            account.setProfile(profile);
            // The account is saved first so that the operation refers to a stored account record.
            account.save();
            new TOperation(profile, account, 0, type, null).save();
        }
    }

    /** Dates every stored operation at noon yesterday. */
    private void moveOperationsToYesterday() {
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DATE, -1);
        // Only the day and hour are set, so minutes and seconds keep the current time; the result
        // is still within yesterday.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        ContentValues values = new ContentValues();
        values.put("ts", noon.getTimeInMillis());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DB.DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // A null where clause updates every row in operations, across all profiles.
        db.update("operations", values, null, null);
        db.close();
    }
}
