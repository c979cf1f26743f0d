package com.almeren.twitterizator;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.almeren.data.DB;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.tasks.CheckMutualism;
import com.almeren.types.TOperation;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.almeren.types.TOperation.OperationTypes.LOST_FOLLOWER;
import static com.almeren.types.TOperation.OperationTypes.NEW_FOLLOWER;
import static com.almeren.types.TOperation.OperationTypes.NEW_FRIEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FrontPageJobsTest extends AppTest {
    /** The front page of a new account after its first load. */
    private FrontPageActivity firstLoad() {
        signIn();
        FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class,
                new Intent(app, FrontPageActivity.class).putExtra("isUpdate", true)).setup().get();
        settle();
        return front;
    }

    /** Then a background update: 112 follows, 104 left, 101 unfollowed 108. */
    private FrontPageActivity firstLoadAndUpdate() {
        FrontPageActivity front = firstLoad();
        server.addFollower(ACCOUNT_ID, 112);
        server.removeFollower(ACCOUNT_ID, 104);
        server.removeFollower(108, ACCOUNT_ID);
        Robolectric.buildService(ServiceAccounts.class, new Intent()).create().startCommand(0, 1);
        settle();
        return front;
    }

    private static View tab(BaseActivity activity, int index) {
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(index);
        return tabs.getCurrentView();
    }

    /** A period row of a front page tab, drawn through the tab's adapter. */
    private static View row(View tab, int position) {
        ListView list = (ListView) tab.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A period row's shown texts: title, gains, losses, change. */
    private static String texts(View row) {
        StringBuilder texts = new StringBuilder(text(row, R.id.title));
        for (int id : new int[]{R.id.gainTitle, R.id.lostTitle, R.id.summaryTitle}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) texts.append('|').append(text(row, id));
        }
        return texts.toString();
    }

    /** Job 3: totals, the last update, day, week and month rows of each tab; a row opens its list. */
    @Test
    public void frontPageShowsTotalsAndPeriods() {
        FrontPageActivity front = firstLoadAndUpdate();
        assertEquals("8", text(tab(front, 0), R.id.summaryCount));
        assertEquals("6", text(tab(front, 1), R.id.summaryCount));
        assertEquals("2", text(tab(front, 2), R.id.summaryCount));
        String[] periods = {"Last update", "Today", "This week", "This month"};
        for (int i = 0; i < periods.length; i++) {
            assertEquals(periods[i] + "|New followers: 1 (0)|Lost followers: 1 (0)|Change: " + (i == 0 ? 8 : 0), texts(row(tab(front, 0), i)));
            assertEquals(periods[i] + "|New friends: 0 (0)|Lost friends: 1 (0)|Change: " + (i == 0 ? 6 : -1), texts(row(tab(front, 1), i)));
        }
        // 13 retweets of 101's tweets and 5 mentions in the first load.
        assertEquals("Last update|Retweets: 13 (0.0%)|Mentions: 5 (0.0%)", texts(row(tab(front, 3), 0)));

        row(tab(front, 0), 1).performClick();
        Intent list = shadowOf(front).getNextStartedActivity();
        assertEquals(LastUpdateActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("DAY", list.getStringExtra("period"));
        assertEquals("FOLLOWERS", list.getStringExtra("type"));
    }

    /** Job 6: new and lost followers and friends of the last update, and of a front page row's period. */
    @Test
    public void lastUpdateListsNewAndLost() {
        FrontPageActivity front = firstLoadAndUpdate();
        LastUpdateActivity last = Robolectric.buildActivity(LastUpdateActivity.class).setup().get();
        settle();
        List<?>[] expected = {Arrays.asList("@max_private"), Arrays.asList("@mark_travels"),
                Collections.emptyList(), Arrays.asList("@sam_garden")};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], ListJobsTest.rows(tab(last, i)));

        // The friends tab's week row: that type only.
        row(tab(front, 1), 2).performClick();
        last = Robolectric.buildActivity(LastUpdateActivity.class, shadowOf(front).getNextStartedActivity()).setup().get();
        settle();
        assertEquals(Arrays.asList("@sam_garden"), ListJobsTest.rows(tab(last, 1)));
        assertEquals("LOST_FRIENDS", ((TabHost) last.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    /** Job 7: from the retweets tab, who retweeted and mentioned most (before any background update: since the first load). */
    @Test
    public void topUsersRankRetweetersAndMentioners() {
        FrontPageActivity front = firstLoad();
        row(tab(front, 3), 0).performClick();
        TopUsersActivity top = Robolectric.buildActivity(TopUsersActivity.class, shadowOf(front).getNextStartedActivity()).setup().get();
        settle();
        List<String> retweeters = ListJobsTest.rows(tab(top, 0), R.id.login, R.id.countFollowers);
        Collections.sort(retweeters.subList(0, 2));
        Collections.sort(retweeters.subList(2, 4));
        Collections.sort(retweeters.subList(4, retweeters.size()));
        assertEquals(Arrays.asList("@lisa_codes 3", "@tom_bakes 3", "@dan_football 2", "@mark_travels 2",
                "@emma_yoga 1", "@nina_photos 1", "@oliver_music 1"), retweeters);
        List<String> mentioners = ListJobsTest.rows(tab(top, 1), R.id.login, R.id.countFollowers);
        Collections.sort(mentioners);
        assertEquals(Arrays.asList("@emma_yoga 1", "@lisa_codes 1", "@nina_photos 1", "@oliver_music 1", "@tom_bakes 1"), mentioners);
    }

    /** Job 3 rules: TPeriod's day, week and month (0 this one, -1 the one before) meet at local midnight; last update, all time, the list's choice. */
    @Test
    public void periodWindows() {
        long now = System.currentTimeMillis();
        PeriodTypes[] types = {PeriodTypes.DAY, PeriodTypes.WEEK, PeriodTypes.MONTH};
        int[] fields = {Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH};
        for (int i = 0; i < types.length; i++) {
            TPeriod current = new TPeriod(app, types[i], 0);
            TPeriod previous = new TPeriod(app, types[i], -1);
            assertTrue(current.getBeginPeriod() <= now && now <= current.getEndPeriod());
            assertEquals(current.getBeginPeriod() - 1, previous.getEndPeriod());
            Calendar begin = Calendar.getInstance();
            begin.setTimeInMillis(previous.getBeginPeriod());
            assertEquals(0, begin.get(Calendar.HOUR_OF_DAY) + begin.get(Calendar.MINUTE) + begin.get(Calendar.SECOND) + begin.get(Calendar.MILLISECOND));
            if (i == 1) assertEquals(begin.getFirstDayOfWeek(), begin.get(Calendar.DAY_OF_WEEK));
            if (i == 2) assertEquals(1, begin.get(Calendar.DAY_OF_MONTH));
            begin.add(fields[i], 1);
            assertEquals(current.getBeginPeriod(), begin.getTimeInMillis());
        }

        assertEquals(0, new TPeriod(app, PeriodTypes.LAST_UPDATE, 0).getBeginPeriod());
        Updates.updateLastTs(app);
        TPeriod last = new TPeriod(app, PeriodTypes.LAST_UPDATE, -1);
        assertEquals(Preferences.lastUpdateTs(app), last.getBeginPeriod());
        assertTrue(last.getBeginPeriod() >= now && last.getEndPeriod() >= last.getBeginPeriod());
        assertEquals(0, new TPeriod(app, PeriodTypes.NONE, -1).getBeginPeriod());
        assertEquals(Long.MAX_VALUE, new TPeriod(app, PeriodTypes.NONE, -1).getEndPeriod());
        // The list's period dialog stores the index of its title.
        Preferences.setPeriod(app, Arrays.asList(TPeriod.filterDateTitles).indexOf("Today"));
        assertEquals(new TPeriod(app, PeriodTypes.DAY, 0).getBeginPeriod(), new TPeriod(app).getBeginPeriod());
    }

    /** Job 3 rules: FriendshipStat counts accounts befriended and changed as followers, this day against the one before; retweets and mentions each show their own percent. */
    @Test
    public void friendshipTodayAgainstYesterday() {
        TProfile profile = signIn();
        // Today 102 and 103 became mutual, 105 was only followed; yesterday 104 was followed and left.
        operations(profile, 102, NEW_FRIEND, NEW_FOLLOWER);
        operations(profile, 103, NEW_FOLLOWER, NEW_FRIEND);
        operations(profile, 105, NEW_FRIEND);
        long record = operations(profile, 104, NEW_FRIEND, LOST_FOLLOWER);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DB.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE operations SET ts = ? WHERE user_id = ?",
                new Object[]{new TPeriod(app, PeriodTypes.DAY, -1).getBeginPeriod() + 3600000, record});
        // Today 2 retweets against 1 yesterday, and 1 mention against none.
        long yesterday = new TPeriod(app, PeriodTypes.DAY, -1).getBeginPeriod() + 3600000, now = System.currentTimeMillis();
        for (Object[] status : new Object[][]{{Types.RETWEETS, yesterday}, {Types.RETWEETS, now}, {Types.RETWEETS, now}, {Types.MENTIONS, now}})
            db.execSQL("INSERT INTO status_statistic (type, value, ts, profile_id, is_author) VALUES (?, 'text', ?, ?, 0)",
                    new Object[]{status[0].toString(), status[1], profile.id});
        db.close();

        new CheckMutualism(profile, app, null).execute();
        settle();
        FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        View today = row(tab(front, 2), 1);
        assertEquals("Today|New mutual: 2 (0)|Lost mutual: 1 (0)|Change: 1", texts(today));
        assertEquals("100.0%", text(today, R.id.percents));
        assertEquals("Today|Retweets: 2 (100.0%)|Mentions: 1 (0.0%)", texts(row(tab(front, 3), 1)));

        // A later run rewrites the day's figures.
        operations(profile, 105, NEW_FOLLOWER);
        new CheckMutualism(profile, app, null).execute();
        settle();
        assertEquals(3, new FriendshipStat(PeriodTypes.DAY).getValueAfter());
    }

    /** Stores the account if needed and one operation of each type for it; returns its record id. */
    private static long operations(TProfile profile, long userId, TOperation.OperationTypes... types) {
        TAccount account = TAccount.getAccount(profile, userId);
        if (account == null) {
            account = new TAccount();
            account.setId(userId);
            account.setProfile(profile);
            account.save();
        }
        for (TOperation.OperationTypes type : types) new TOperation(profile, account, 0, type, null).save();
        return account.getRecordId();
    }
}
