/*
 * Drives the search screen under Robolectric against the test server inherited from AppTest, then
 * checks what its list adapter shows as pages arrive. A search starts either through the front
 * page's dialog or from an intent carrying a "query" extra. Each check then waits on the adapter,
 * because loading ends after setup returns. The list helper unwraps PullToRefresh's header adapter
 * so counts and items are the screen's own rows, and mode reports whether paging is still enabled.
 * The page size comes from the "limit" preference, committed before the screen that should use it
 * is built.
 */
package com.almeren.twitterizator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.almeren.adapters.SearchAdapter;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchJobsTest extends AppTest {
    /** Job 11: the front page's search finds tweets; following an author from a result saves the search relation. */
    @Test
    public void searchThenFollowFromResult() {
        // The returned profile is needed later to look up the saved search and its follower
        // relation in the database.
        TProfile me = signIn();
        SearchActivity search = searchFromFrontPage("#coffee");
        ListAdapter results = list(search);
        // Checking the count alone could match the single loading row; the wait also needs the
        // first item to be non-null before casting it to Status.
        waitFor(() -> results.getCount() > 0 && results.getItem(0) != null);
        assertEquals(1039, ((Status) results.getItem(0)).getId());

        // A throwaway parent makes the adapter build a bound row, so its follow button can be
        // clicked directly instead of through a ListView.
        View row = results.getView(0, null, new FrameLayout(search));
        assertEquals("@mark_travels", ((TextView) row.findViewById(R.id.login)).getText().toString());
        row.findViewById(R.id.operationButton).performClick();
        // The button being visible is taken as the signal that the follow request has completed.
        waitFor(() -> row.findViewById(R.id.operationButton).getVisibility() == View.VISIBLE);
        assertTrue(server.isFollowing(ACCOUNT_ID, 104));
        assertEquals("Unfollow", ((TextView) row.findViewById(R.id.operationButton)).getText().toString());

        Cursor saved = Twitterizator.db.getSearchQuery(me, "#coffee");
        assertTrue(saved.moveToFirst());
        // The saved search's _id is the key that the follower relation checked next must carry.
        int searchId = saved.getInt(saved.getColumnIndex("_id"));
        saved.close();
        // A positive result means a relation row links account 104's stored record to this search.
        assertTrue(Twitterizator.db.getUserSearchRelation(me, TAccount.getAccount(me, 104).getRecordId(), searchId) > 0);

        // A refused follow (of the account's own tweet) saves no relation.
        View own = results.getView(1, null, new FrameLayout(search));
        own.findViewById(R.id.operationButton).performClick();
        waitFor(() -> own.findViewById(R.id.operationButton).getVisibility() == View.VISIBLE);
        // Zero means no relation row exists for the account's own record and this search.
        assertEquals(0, Twitterizator.db.getUserSearchRelation(me, TAccount.getAccount(me, ACCOUNT_ID).getRecordId(), searchId));
    }

    /** Sort modes and the ends of a search: empty query refused, no tweets, users, popular only. */
    @Test
    public void searchModesAndEmptyResults() {
        signIn();
        // A query of spaces counts as empty: the screen finishes at once and shows the
        // empty_search_query toast.
        SearchActivity refused = searchFromFrontPage("  ");
        assertTrue(refused.isFinishing());
        assertEquals(app.getString(R.string.empty_search_query), ShadowToast.getTextOfLatestToast());

        SearchActivity lisa = open("lisa");
        waitFor(() -> !isLoading(list(lisa)));
        assertEquals(1, list(lisa).getCount());
        // With no tweets, the only row shows the list_empty text; firstText walks down first
        // children to reach it.
        assertEquals(app.getString(R.string.list_empty), firstText(list(lisa).getView(0, null, new FrameLayout(lisa))));

        // Menu item 1 refills the same screen with accounts, which is why its item is cast to
        // TAccount.
        assertTrue(shadowOf(lisa).clickMenuItem(1));
        waitFor(() -> list(lisa).getCount() == 1 && list(lisa).getItem(0) != null);
        assertEquals("lisa_codes", ((TAccount) list(lisa).getItem(0)).screen_name);

        SearchActivity running = open("running");
        assertTrue(shadowOf(running).clickMenuItem(3));
        waitFor(() -> list(running).getCount() > 0 && list(running).getItem(0) != null);
        // Under menu item 3 the first page for "running" holds tweets 1031 and 1025, newest first.
        assertEquals(List.of(1031L, 1025L), ids(list(running)));
        // The last page holds only the tweet left out of the one before.
        ((SearchAdapter) list(running)).upload();
        waitFor(() -> list(running).getCount() == 3);
        assertEquals(List.of(1031L, 1025L, 1001L), ids(list(running)));
        // The empty page after it ends paging; another sort pages again.
        ((SearchAdapter) list(running)).upload();
        // Paging ending is observed only through the pull-to-refresh mode switching to DISABLED.
        waitFor(() -> mode(running) == PullToRefreshBase.Mode.DISABLED);
        assertTrue(shadowOf(running).clickMenuItem(2));
        waitFor(() -> list(running).getItem(0) != null);
        assertTrue(mode(running) != PullToRefreshBase.Mode.DISABLED);

        // A users page as long as the page size leaves paging on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("limit", "1").commit();
        // With limit 1, the users page for kate_runs is exactly one page long, so it cannot count
        // as the last page.
        SearchActivity kate = open("kate_runs");
        waitFor(() -> !isLoading(list(kate)));
        assertTrue(shadowOf(kate).clickMenuItem(1));
        waitFor(() -> list(kate).getItem(0) != null);
        assertTrue(mode(kate) != PullToRefreshBase.Mode.DISABLED);
    }

    /** Search paging: each page goes on below the previous page's last tweet (max_id), without repeats. */
    @Test
    public void searchPagesByMaxId() {
        signIn();
        // At limit 3 each upload here adds two rows. The first page holds 1047 and 1036, then 1031
        // and 1025, then 1021 and 1016. Ids fall strictly across pages, so no tweet repeats.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("limit", "3").commit();
        SearchActivity running = open("running");
        ListAdapter results = list(running);
        waitFor(() -> results.getCount() == 2 && results.getItem(0) != null);
        assertEquals(List.of(1047L, 1036L), ids(results));

        ((SearchAdapter) results).upload();
        waitFor(() -> results.getCount() == 4);
        ((SearchAdapter) results).upload();
        waitFor(() -> results.getCount() == 6);
        assertEquals(List.of(1047L, 1036L, 1031L, 1025L, 1021L, 1016L), ids(results));
    }

    /** Types the query into the front page's search dialog and opens the screen it starts. */
    private SearchActivity searchFromFrontPage(String query) {
        Activity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        // settle lets the front page's own loading finish before its menu is used.
        settle();
        // Clicking menu item 202 must raise the dialog that is read next as the latest
        // AlertDialog.
        shadowOf(front).clickMenuItem(202);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Robolectric records the started activity instead of launching it, so the search screen
        // is built from that recorded intent.
        Intent intent = shadowOf(front).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private SearchActivity open(String query) {
        // Skips the front page; the query reaches the screen only through the "query" extra.
        Intent intent = new Intent(app, SearchActivity.class).putExtra("query", query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static PullToRefreshBase.Mode mode(Activity search) {
        return ((PullToRefreshListView) search.findViewById(R.id.pull_refresh_list)).getMode();
    }

    private static boolean isLoading(ListAdapter adapter) {
        // One row of view type 0 counts as loading. The list_empty row must therefore have another
        // view type, or the wait on it would not end.
        return adapter.getCount() == 1 && adapter.getItemViewType(0) == 0;
    }

    private static List<Long> ids(ListAdapter adapter) {
        List<Long> ids = new ArrayList<>();
        // Every item is cast to Status, so this fits tweet lists only, not account lists or the
        // loading row.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((Status) adapter.getItem(i)).getId());
        return ids;
    }

    private static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        return firstText(((ViewGroup) view).getChildAt(0));
    }

    /** The screen's own list adapter, inside the header and footer rows of PullToRefresh. */
    private static ListAdapter list(Activity activity) {
        ListAdapter adapter = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView().getAdapter();
        // The wrapper appears when the list has header or footer rows. Without it the adapter is
        // returned as is.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }
}
