package com.almeren.twitterizator;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almeren.tasks.GetAccountsIds;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListJobsTest extends AppTest {
    /** Signs in with the given page size and loads the follower and friend ids, as the first load does. */
    private void load(String limit) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("limit", limit).commit();
        new GetAccountsIds(signIn(), app, null).execute();
        settle();
    }

    private void update() {
        Robolectric.buildService(ServiceAccounts.class, new Intent()).create().startCommand(0, 1);
        settle();
    }

    /** Robolectric's spinner reports the preset entry twice (at once, then on layout), so the first load ends before layout. */
    private ListActivity list(String filter) {
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class,
                new Intent().putExtra("filter", filter)).create();
        settle();
        controller.start().postCreate(null).resume().visible();
        settle();
        return controller.get();
    }

    private static PullToRefreshListView pullView(Activity activity) {
        return (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
    }

    /** A pull released at the list's end: the library shows it refreshing and calls the app's listener. */
    @SuppressWarnings("unchecked")
    private void pull(Activity activity) throws ReflectiveOperationException {
        PullToRefreshListView view = pullView(activity);
        assertEquals(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH, view.getMode());
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        view.setRefreshing(false);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(view)).onRefresh(view);
        settle();
    }

    /** The texts of the given views in each account row, drawn through the list's adapter. */
    static List<String> rows(View screen, int... ids) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.findViewById(R.id.login) == null || row.getVisibility() != View.VISIBLE) continue;
            StringBuilder text = new StringBuilder();
            for (int id : ids.length == 0 ? new int[]{R.id.login} : ids)
                text.append(text.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            rows.add(text.toString());
        }
        return rows;
    }

    private static List<String> rows(Activity activity) {
        return rows(activity.getWindow().getDecorView());
    }

    /** Job 4: each entry of the action bar list opens its screen, which shows that entry. */
    @Test
    public void navigationListOpensEachScreen() {
        load("20");
        String[] filters = {null, null, "ALL", "FRIENDSHIP", "FOLLOWERS", "FRIENDS", "NEW_FOLLOWERS", "NEW_FRIENDS",
                "LOST_FOLLOWERS", "LOST_FRIENDS", "SUGGESSTIONS"};
        for (int position = 1; position < filters.length; position++) {
            FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
            front.onNavigationItemSelected(position, position);
            assertTrue(front.isFinishing());
            Intent intent = shadowOf(front).getNextStartedActivity();
            assertEquals((position == 1 ? LastUpdateActivity.class : ListActivity.class).getName(), intent.getComponent().getClassName());
            assertEquals(filters[position], intent.getStringExtra("filter"));
        }

        // A list shows its entry and changes its filter in place.
        ListActivity list = list("ALL");
        assertEquals(2, list.getSupportActionBar().getSelectedNavigationIndex());
        list.onNavigationItemSelected(3, 3);
        settle();
        assertEquals(Arrays.asList("@lisa_codes", "@tom_bakes"), rows(list));
        list.onNavigationItemSelected(4, 4);
        settle();
        assertEquals("Not following you back [@ruth_news, @leo_films, @ivy_cooks, @zoe_design, @sam_garden]",
                app.getResources().getStringArray(R.array.locations)[4] + " " + rows(list));
        // Unfollowed from its row, an account that is neither friend nor follower shows no relation text.
        ListView rows = pullView(list).getRefreshableView();
        View ruth = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        ruth.findViewById(R.id.operationButton).performClick();
        settle();
        assertTrue(!server.isFollowing(ACCOUNT_ID, 116));
        assertEquals(" ", ((TextView) ruth.findViewById(R.id.info)).getText().toString());
        list.onNavigationItemSelected(0, 0);
        assertEquals(FrontPageActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        LastUpdateActivity last = Robolectric.buildActivity(LastUpdateActivity.class).setup().get();
        last.onNavigationItemSelected(5, 5);
        assertEquals("FRIENDS", shadowOf(last).getNextStartedActivity().getStringExtra("filter"));
        assertTrue(last.isFinishing());
    }

    /** Job 5: a filter's list loads a page per pull, and the period chosen in its menu narrows it. */
    @Test
    public void accountListPagesAndTakesPeriod() throws Exception {
        load("10");
        ListActivity list = list("ALL");
        assertEquals(10, rows(list).size());
        pull(list);
        // 8 followers and 7 friends, 2 of them mutual.
        assertEquals(13, new HashSet<>(rows(list)).size());
        assertEquals(PullToRefreshBase.Mode.DISABLED, pullView(list).getMode());

        // 104 leaves before an update; a later update finds no change.
        server.removeFollower(ACCOUNT_ID, 104);
        update();
        update();
        list.onNavigationItemSelected(8, 8);
        settle();
        assertEquals(Arrays.asList("@mark_travels"), rows(list));

        shadowOf(list).clickMenuItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(TPeriod.filterDateTitles).indexOf("Last update"));
        settle();
        assertEquals(Collections.emptyList(), rows(list));
    }

    /** Job 5 rules: an empty page after a full last one keeps the rows and ends paging; a new filter starts at the top. */
    @Test
    public void pagingEndsOnEmptyPageAndRestartsOnFilter() throws Exception {
        load("3");
        // The 6 followers who are not followed back.
        ListActivity list = list("FRIENDS");
        pull(list);
        List<String> followers = rows(list);
        assertEquals(6, new HashSet<>(followers).size());
        pull(list);
        assertEquals(followers, rows(list));
        assertEquals(PullToRefreshBase.Mode.DISABLED, pullView(list).getMode());

        list.onNavigationItemSelected(2, 2);
        settle();
        assertEquals(3, rows(list).size());
        pull(list);
    }
}
