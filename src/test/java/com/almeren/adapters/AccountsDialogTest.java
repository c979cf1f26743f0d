/*
 * Tests the accounts dialog that the front page opens from its menu, and the removal of profiles.
 * Each test signs in the data file's account through AppTest and adds a second profile straight
 * into the database. It then drives the dialog's rows, or the removal listener, and checks the
 * stored active id, Twitterizator.profile and the profile count. Switching and removal finish
 * asynchronously, so settle and waitFor let the main looper and the task queue run before each
 * check.
 */
package com.almeren.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.almeren.async_tasks.RemoveAccountTask;
import com.almeren.async_tasks.TOnCompleteListener;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.AppTest;
import com.almeren.twitterizator.FrontPageActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.TSystem;
import com.almeren.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AccountsDialogTest extends AppTest {
    /** Job 12: the accounts dialog switches the active account, disables one, and discarding shows the premium dialog. */
    @Test
    public void accountsDialogSwitchesDisablesAndGatesDiscard() {
        // signIn makes this profile the active one; its local id is kept so that row 0 can be
        // checked against it later.
        long first = signIn().id;
        // The second profile is stored but not made active, so the dialog lists both profiles: row
        // 0 is the first and row 1 the second.
        long second = addProfile();
        FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();

        AlertDialog dialog = openAccounts(front);
        // Clicking a row's container makes that profile active, reloads Twitterizator.profile and
        // closes the dialog, as the asserts below check.
        row(dialog, 1).findViewById(R.id.container).performClick();
        settle();
        assertEquals(second, Preferences.getProfileId(app));
        assertEquals("tom_bakes", Twitterizator.profile.screenName);
        assertEquals(4000000102L, Twitterizator.profile.accountId);
        assertFalse(dialog.isShowing());

        // The click closed the dialog, so it is opened again to reach the first row's switches.
        dialog = openAccounts(front);
        row(dialog, 0).findViewById(R.id.enabled).performClick();
        // The flag is read back from the database through a new TProfile, not from the row's view.
        assertFalse(new TProfile(first).enabled);
        row(dialog, 0).findViewById(R.id.discard).performClick();
        // Discarding removes nothing here: it shows the premium message, and the count stays at 2.
        AlertDialog premium = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.premium_discard_account), shadowOf(premium).getMessage().toString());
        assertEquals(2, Twitterizator.db.getCountProfiles());
    }

    /** Job 12: removal (behind the premium gate) drops the profile and makes the one left active; the last one reopens the front page. */
    @Test
    public void removalSwitchesToTheRemainingProfile() {
        signIn();
        long second = addProfile();
        FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        AccountsAlertAdapter adapter = new AccountsAlertAdapter(front);

        // Row 0 is the active profile, so removing it must move the active id to the one left.
        remove(adapter);
        // Removal finishes asynchronously, so the test waits for the count before it checks the
        // adapter and the stored id.
        waitFor(() -> Twitterizator.db.getCountProfiles() == 1);
        assertEquals(1, adapter.getCount());
        assertEquals(second, Preferences.getProfileId(front));
        assertEquals("tom_bakes", Twitterizator.profile.screenName);

        // Cleared so that the started activity read below can only come from removing the last
        // profile.
        shadowOf(front).clearNextStartedActivities();
        remove(adapter);
        waitFor(() -> Twitterizator.db.getCountProfiles() == 0);
        assertEquals(FrontPageActivity.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());

        // The removal task tells a listener once.
        int[] completed = {0};
        // The counter is an array so the anonymous listener can change it. The profile is added
        // after the count has reached 0, so it is the only one.
        new RemoveAccountTask(front, new TOnCompleteListener() {
            @Override
            public void onComplete() {
                completed[0]++;
            }
        }).setProfile(new TProfile(addProfile())).execute();
        waitFor(() -> completed[0] > 0);
        // waitFor needs three true checks in a row, so a second onComplete would already have run
        // and would fail this assert.
        assertEquals(1, completed[0]);
    }

    private static long addProfile() {
        // A local id of 0 adds a new enabled Twitter profile with token "t" and secret "s". Each
        // call adds another row and returns its local id.
        return Twitterizator.db.updateProfile(0L, 4000000102L, "tom_bakes", "t", "s", TSystem.TWITTER, true);
    }

    private AlertDialog openAccounts(FrontPageActivity front) {
        // Menu item 201 opens the dialog, which is then taken as the latest AlertDialog.
        shadowOf(front).clickMenuItem(201);
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View row(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /** Confirms removal of the first profile of the list, as the paid version's dialog does. */
    private static void remove(AccountsAlertAdapter adapter) {
        // AccountHolder is an inner class, so it needs the adapter as its outer instance; bindView
        // ties it to the profile of row 0.
        AccountsAlertAdapter.AccountHolder holder = adapter.new AccountHolder();
        holder.bindView(adapter.getItem(0));
        // A real dialog that is showing is passed in, so the listener gets a DialogInterface just
        // as it does when the user confirms.
        AlertDialog confirm = new AlertDialog.Builder(adapter.context).setMessage(R.string.remove).show();
        new RemoveProfileListener(holder).onClick(confirm, DialogInterface.BUTTON_POSITIVE);
    }
}
