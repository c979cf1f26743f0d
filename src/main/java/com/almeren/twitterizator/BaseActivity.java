/*
 * Base for the app's screens: it sets up the action bar with an up button, list navigation and a
 * themed context, adds a Settings and About menu, and sends home presses back to the front page.
 * It forwards pause, resume and destroy to an optional ad view and to the review helper, and
 * starts and stops an analytics session in onStart and onStop unless the build is a test build.
 * Subclasses call initActionbar to fill the list navigation with locations, whose choice logs a
 * filter event, and may call showFBMementoPromo for a one-time delayed promo dialog.
 */
package com.almeren.twitterizator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.almeren.models.RequestCode;
import com.almeren.types.Filters;
import com.almeren.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("InlinedApi")
@SuppressWarnings("ConstantConditions")
public class BaseActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener {
	/**
	 * This is the action bar's themed context, not the activity itself; subclasses and adapters
	 * inflate views with it.
	 */
	protected Context context;
    private Review review;
	/**
	 * Never set here; subclasses assign it, and every lifecycle call below skips it while it is
	 * null.
	 */
	protected TAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this runs before a subclass
        // calls setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		context = getSupportActionBar().getThemedContext();

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        review = Review.getInstance(this);
	}

    @Override
    protected void onPause() {
        super.onPause();

        // Review pause is forwarded only while the review is visible, matching onResume.
        if(review!=null && review.isVisible())
            review.onPause();

        if(adView!=null)
            adView.onPause();
    }

    // promo
    protected void showFBMementoPromo() {
        // The flag is cleared before the dialog is built, so the promo appears at most once. A
        // screen that closes during the 1500 ms delay shows nothing and leaves it for a later start.
        if(Preferences.getMyAppsPromo(this)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing()) return;
                    FlurryWrapper.logEvent("show_facebook_memento");

                    Preferences.setMyAppsPromo(BaseActivity.this, false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(R.string.my_app_promo_title)
                            .setNegativeButton(BaseActivity.this.getString(R.string.close), null)
                            .setView(LayoutInflater.from(BaseActivity.this).inflate(R.layout.promo_fbmemento, null))
                            .setPositiveButton(BaseActivity.this.getString(R.string.i_want_try), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.isidroid.fbmemento"));
                                    FlurryWrapper.logEvent("open_fbmemento_googleplay");
                                    BaseActivity.this.startActivity(intent);
                                }
                            });

                    builder.create().show();
                }
            }, 1500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Review calls are made only while the review is visible. The prompt appears 1 s after
        // resume, unless the screen is closing by then.
        if(review!=null && review.isVisible()) {
            review.onResume();

            if(review.getReview()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing()) review.showReview(BaseActivity.this);
                    }
                }, 1000L);
            }
        }

        if(adView!=null)
            adView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sessions start and stop only outside test builds, so onStart and onStop always agree.
        if(!Distribution.isTest())
			FlurryWrapper.start_flurry_session(this);


    }

    @Override
    protected void onStop() {
        super.onStop();

        if(!Distribution.isTest())
			FlurryWrapper.stop_flurry_session(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void initActionbar() {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Items come from R.array.locations; their positions are what onNavigationItemSelected
        // passes to Filters.get.
        ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(context, R.array.locations, R.layout.sherlock_spinner_item);
        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        getSupportActionBar().setListNavigationCallbacks(list, this);
    }

    protected void dimensions(LinearLayout profileLayout) {
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        // Height is half the display width: a 720 px wide display gives a 360 px tall layout at
        // full width.
        int height = width/2;
        profileLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Every choice except Filters.NONE is logged by name; returning false reports the event as
        // not handled.
        if(!Filters.get(itemPosition).toString().equals(Filters.NONE.toString())) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("name", Filters.get(itemPosition).toString());
            FlurryWrapper.logEvent("filter", data);
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(adView!=null)
            adView.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen and opens the front page; false is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(this, FrontPageActivity.class));
                finish();
                break;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 300 with ids 301 and 302, which onMenuItemSelected matches.
        menu.add(300, 301, 100, getResources().getString(R.string.settings));
        menu.add(300, 302, 101, getResources().getString(R.string.about));
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handles the two ids added above and home; true is returned for every item, matched or
        // not.
        switch (item.getItemId()) {

            // submenu
            case 301:
                FlurryWrapper.onEvent("click_on_settings");
                // Settings is opened for a result under RequestCode.SETTINGS; onActivityResult
                // here only passes it to the superclass, so any reaction belongs in a subclass.
                startActivityForResult(new Intent(this, SettingsActivity.class), RequestCode.SETTINGS);
                break;
            case 302:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case android.R.id.home:
                startActivity(new Intent(this, FrontPageActivity.class));
                finish();
                break;
        }
        return true;
    }
}
