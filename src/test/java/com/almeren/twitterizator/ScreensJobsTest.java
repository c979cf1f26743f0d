/*
 * Robolectric tests for the settings, about, tutorial and prompt screens, driven through menu
 * clicks, row clicks and dialog buttons. openSettings signs in, clicks menu item 301 on a front
 * page and builds the settings screen from the intent started for result; view checks a view
 * intent and gives back its link. The tests read and write the default shared preferences, which
 * Preferences also reads, so a value set on a screen is checked through its getter. Delayed
 * prompts are reached by advancing the main looper's clock with idleFor.
 */
package com.almeren.twitterizator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almeren.tutorial.Tutorial;
import com.almeren.tutorial.TutorialCampaigns;
import com.almeren.twitterizator.campaign.CampaignListActivity;
import com.almeren.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensJobsTest extends AppTest {
    /** Job 21: the settings menu opens the screen, which holds every key Preferences reads and stores what is set there. */
    @Test
    public void settingsHoldEveryPreference() throws Exception {
        SettingsActivity settings = openSettings();
        // Reads the source of Preferences and matches each literal key passed to getString,
        // getLong, getInt or getBoolean; for `.getString("limit"` group 1 is "limit". The path is
        // relative to the working directory.
        Matcher read = Pattern.compile("\\.get(?:String|Long|Int|Boolean)\\(\"(\\w+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/java/com/almeren/utils/Preferences.java"))));
        int keys = 0;
        // Each match must name a preference on the screen, and the key is the failure message, so
        // a missing one is named.
        for (; read.find(); keys++)
            assertNotNull(read.group(1), settings.getPreferenceScreen().findPreference(read.group(1)));
        // A key read more than once counts each time; 19 matches also stops the loop from passing
        // when the pattern finds nothing.
        assertEquals(19, keys);

        ((ListPreference) settings.getPreferenceScreen().findPreference("limit")).setValue("50");
        ((CheckBoxPreference) settings.getPreferenceScreen().findPreference("auto_unfollow")).setChecked(true);
        // Setting the preference objects stores the values where Preferences reads them, so 50 and
        // true come back.
        assertEquals(50, Preferences.getLimit(app));
        assertTrue(Preferences.getAutoUnfollow(app));
    }

    /** Job 21: opening the screen keeps Preferences' defaults, and every list choice reads back as a number. */
    @Test
    public void settingsDefaultsAndChoicesReadBack() {
        // Keyed by preference key, each supplier reads through Preferences; the linked map keeps
        // insertion order for the loops below.
        Map<String, Supplier<Object>> lists = new LinkedHashMap<>();
        lists.put("refreshInterval", () -> Preferences.getUpdateFrequency(app));
        lists.put("maximim_requests", () -> Preferences.getMaximumRequests(app));
        lists.put("auto_if_not_followed_period_unfollow", () -> Preferences.getAutoIfNotFollowedPeriodUnfollow(app));
        lists.put("count_unfollow", () -> Preferences.getCountUnfollow(app));
        lists.put("limit", () -> Preferences.getLimit(app));
        lists.put("font_size", () -> Preferences.getFontSize(app));
        // The eight booleans are joined into one string, so one comparison covers them all.
        lists.put("booleans", () -> "" + Preferences.showNotifications(app) + Preferences.getAutoUnfollow(app)
                + Preferences.getAutoIfNotFollowedUnfollow(app) + Preferences.getOpenImagesInApp(app)
                + Preferences.getOpenWebLinkInApp(app) + Preferences.getUseReadability(app)
                + Preferences.getReviewVisible(app) + Preferences.getMyAppsPromo(app));
        Map<String, Object> before = new LinkedHashMap<>();
        // Read before the settings screen exists, so the next check shows that opening it changes
        // none of these values.
        lists.forEach((key, getter) -> before.put(key, getter.get()));

        SettingsActivity settings = openSettings();
        lists.forEach((key, getter) -> assertEquals(key, before.get(key), getter.get()));

        // The booleans have no list preference, so the entry is removed before the cast below.
        lists.remove("booleans");
        for (Map.Entry<String, Supplier<Object>> list : lists.entrySet()) {
            ListPreference preference = (ListPreference) settings.getPreferenceScreen().findPreference(list.getKey());
            // Each allowed value is stored in turn and read straight back through the getter.
            for (CharSequence value : preference.getEntryValues()) {
                preference.setValue(value.toString());
                Object read = list.getValue().get();
                // "no limit" must read back as 0; any other value must read back as its own
                // number, e.g. "50" as 50.
                assertEquals(value.toString().equals("no limit") ? "0" : value.toString(), String.valueOf(read));
            }
        }
    }

    /** Job 22: the about rows share, open the official page, the tutorial, the help page and the upgrade link. */
    @Test
    public void aboutRowsStartTheirTargets() {
        signIn();
        Activity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        // Menu item 302 starts the about screen.
        shadowOf(front).clickMenuItem(302);
        Intent open = shadowOf(front).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("Free version", ((TextView) about.findViewById(R.id.version_p)).getText().toString());
        ListView rows = (ListView) about.findViewById(R.id.listView);
        assertEquals(5, rows.getAdapter().getCount());

        // The five rows are clicked in order and each started intent is kept at its row's
        // position.
        Intent[] started = new Intent[5];
        for (int i = 0; i < 5; i++) {
            // Rows are built by the adapter, not taken from the list's children, so each one is
            // clicked as a standalone view.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(about.getResources().getStringArray(R.array.about_items)[i],
                    ((TextView) row.findViewById(R.id.textView)).getText().toString());
            row.performClick();
            started[i] = shadowOf(about).getNextStartedActivity();
        }
        // The share row starts a chooser, and the send intent inside it is read from EXTRA_INTENT.
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(about.getString(R.string.share_google), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals(about.getString(R.string.off_page), view(started[1]));
        // The tutorial row goes back to the front page with the "tutorial" extra set and finishes
        // the about screen.
        assertEquals(FrontPageActivity.class.getName(), started[2].getComponent().getClassName());
        assertTrue(started[2].getBooleanExtra("tutorial", false));
        assertTrue(about.isFinishing());
        assertEquals(about.getString(R.string.help_faq), view(started[3]));
        assertEquals(about.getString(R.string.google_paid), view(started[4]));
    }

    /** Job 23: the front page with the "tutorial" extra shows the overlay; next, back and close step and remove it. */
    @Test
    public void tutorialOverlayStepsAndCloses() {
        signIn();
        FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class,
                new Intent(app, FrontPageActivity.class).putExtra("tutorial", true)).setup().get();
        ViewFlipper inner = (ViewFlipper) front.findViewById(R.id.f_flipper);
        View back = front.findViewById(R.id.back);
        // On the first step there is nothing to go back to, so back is hidden.
        assertEquals(View.GONE, back.getVisibility());

        front.findViewById(R.id.next).performClick();
        assertEquals(1, inner.getDisplayedChild());
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(0, inner.getDisplayedChild());
        assertEquals(View.GONE, back.getVisibility());

        front.findViewById(R.id.close).performClick();
        // Close removes the overlay, so its outer flipper is no longer found.
        assertNull(front.findViewById(R.id.flipper));
    }

    /** Job 23: what's new once after an update, then the promo once, the campaigns tour on the first visit, the review prompt after 5 minutes of use. */
    @Test
    public void promptsShowOnce() {
        signIn();
        FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        // The title joins the what's-new title and the version name.
        assertEquals(app.getString(R.string.whats_new_title) + " 1.0", shadowOf(whatsNew).getTitle().toString());
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper's pending work after the click puts the Tutorial overlay in root at
        // index 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((FrameLayout) front.findViewById(R.id.root)).getChildAt(1) instanceof Tutorial);

        // A front page closed within the promo's delay shows no promo; the next one does.
        Robolectric.buildActivity(FrontPageActivity.class).setup().get().finish();
        // Advancing 1500 ms runs the promo's delayed work for the finished screen, which must show
        // no new dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
        Robolectric.buildActivity(FrontPageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.my_app_promo_title), shadowOf(promo).getTitle().toString());
        // Showing the promo turns its preference off, which is why the next front page shows
        // nothing.
        assertFalse(Preferences.getMyAppsPromo(app));
        Robolectric.buildActivity(FrontPageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertSame(promo, ShadowAlertDialog.getLatestAlertDialog());

        // The first campaigns visit asks about the tour; accepting adds TutorialCampaigns as
        // root's last child, and a second visit shows no new dialog.
        CampaignListActivity campaigns = Robolectric.buildActivity(CampaignListActivity.class).setup().get();
        AlertDialog tour = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.show_campaign_tutorial), shadowOf(tour).getMessage().toString());
        tour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout root = (FrameLayout) campaigns.findViewById(R.id.root);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof TutorialCampaigns);
        Robolectric.buildActivity(CampaignListActivity.class).setup();
        assertSame(tour, ShadowAlertDialog.getLatestAlertDialog());

        // Five minutes is 300000 ms; one millisecond less shows no review after a 1000 ms idle,
        // while exactly 300000 does.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("timeSessionTotal", 5 * 60 * 1000 - 1).commit();
        Robolectric.buildActivity(AboutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(tour, ShadowAlertDialog.getLatestAlertDialog());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("timeSessionTotal", 5 * 60 * 1000).commit();
        Robolectric.buildActivity(AboutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(tour, review);
        ListView choices = (ListView) shadowOf(review).getView().findViewById(R.id.listview);
        // Position 3 of the review choices is "No thanks".
        View noThanks = choices.getAdapter().getView(3, null, choices);
        assertEquals("No thanks", ((TextView) noThanks.findViewById(R.id.reviewText)).getText().toString());
        noThanks.performClick();
        assertFalse(Preferences.getReviewVisible(app));
        // The default of -1 makes a missing key fail, so the total must be stored as 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("timeSessionTotal", -1));
    }

    private SettingsActivity openSettings() {
        signIn();
        Activity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        shadowOf(front).clickMenuItem(301);
        ShadowActivity.IntentForResult open = shadowOf(front).getNextStartedActivityForResult();
        // Settings is started for a result with request code 3.
        assertEquals(3, open.requestCode);
        assertEquals(SettingsActivity.class.getName(), open.intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
    }

    /**
     * The target must be a plain view intent; its data string is compared with the expected link.
     */
    private static String view(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
