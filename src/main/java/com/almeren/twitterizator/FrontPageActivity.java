package com.almeren.twitterizator;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.almeren.adapters.AccountsAlertAdapter;
import com.almeren.adapters.SummaryHolder;
import com.almeren.models.TProfile;
import com.almeren.tasks.GetAccountsIds;
import com.almeren.tasks.Statuses;
import com.almeren.tasks.Tasks;
import com.almeren.tutorial.Tutorial;
import com.almeren.tutorial.TutorialWhatsnew;
import com.almeren.twitterizator.campaign.CampaignListActivity;
import com.almeren.types.Filters;
import com.almeren.types.Tabs;
import com.almeren.types.Types;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

/**
 * Launcher screen. Without a stored profile it opens AddAccountActivity; otherwise it shows the
 * summary tabs of Tabs and starts the accounts dialog, search and campaigns.
 */
public class FrontPageActivity extends BaseActivity {
    /**
     * Menu item ids, matched in onMenuItemSelected. BaseActivity's 301 and 302 are left to it.
     */
    private static final int MENU_ACCOUNTS = 201;
    private static final int MENU_SEARCH = 202;
    private static final int MENU_CAMPAIGNS = 203;

    private FrameLayout root;
    private SummaryHolder[] holders;
    private Tutorial tutorial;
    private BroadcastReceiver serviceComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to show before the first account is added.
        if (Twitterizator.db.getCountProfiles() == 0) {
            startActivity(new Intent(this, AddAccountActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_front_page);
        root = (FrameLayout) findViewById(R.id.root);

        // This is the screen that "up" leads to, so it has no up itself.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        initActionbar();
        initTabs();

        // A finished background service means new data: the tabs reload through SummaryHolder's
        // own receiver.
        serviceComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendBroadcast(new Intent(getString(R.string.broadcast_update_statistic)));
            }
        };
        registerReceiver(serviceComplete, new IntentFilter(getString(R.string.broadcast_service_complete)));

        adView = TAdView.instance(this);

        Intent intent = getIntent();
        // Set by RetrieveAccessTokenTask when the account has just been added.
        if (intent.getBooleanExtra("isUpdate", false))
            firstLoad();

        // At most one of these is shown. The version check runs only when reached, so a skipped
        // what's-new dialog comes on a later start.
        if (intent.getBooleanExtra("help_find_new_friends", false))
            startActivity(new Intent(this, CampaignListActivity.class));
        else if (intent.getBooleanExtra("tutorial", false))
            showTutorial();
        else if (Preferences.getIsFirstLaunchAfterUpdate(this))
            new TutorialWhatsnew(this);
        else
            showFBMementoPromo();
    }

    /**
     * One SummaryHolder per entry of Tabs.ids, each shown under its Tabs.titles entry.
     */
    private void initTabs() {
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        LayoutInflater inflater = LayoutInflater.from(this);
        holders = new SummaryHolder[Tabs.ids.length];
        for (int i = 0; i < Tabs.ids.length; i++) {
            // The activity itself is the holder's context: its receiver is registered on it.
            final SummaryHolder holder = new SummaryHolder(inflater, tabHost.getTabContentView(), this, Tabs.ids[i]);
            holders[i] = holder;

            tabHost.addTab(tabHost.newTabSpec(String.valueOf(Tabs.ids[i]))
                    .setIndicator(Tabs.titles[i])
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return holder.getView();
                        }
                    }));
        }

        Utils.preHoloTab(tabHost, this);
    }

    /**
     * Loads ids, retweets and mentions of the new account, then sets the alarms and refreshes the
     * tabs.
     */
    private void firstLoad() {
        final TProfile profile = Twitterizator.profile;
        final Context app = getApplicationContext();

        // Built with the application context, so the listener runs on the task thread and the
        // tasks it adds go straight onto the queue.
        new GetAccountsIds(profile, app, new Tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void result) {
                loadStatuses(profile, app);
            }

            @Override
            public void onCancel() {
                loadStatuses(profile, app);
            }
        }).execute();
    }

    /**
     * Runs on the task thread. The queue is a stack, so the finishing step added first runs after
     * both Statuses tasks.
     */
    private void loadStatuses(TProfile profile, final Context app) {
        Tasks.inst().add(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.turnOnNotifications(app, 0);
                        Utils.turnOnReportService(app);
                        app.sendBroadcast(new Intent(app.getString(R.string.broadcast_update_statistic)));
                    }
                });
            }
        });
        new Statuses(profile, app, null).setType(Types.MENTIONS).setFirstLaunch(true).execute();
        new Statuses(profile, app, null).setType(Types.RETWEETS).setFirstLaunch(true).execute();
    }

    /**
     * Called by TutorialWhatsnew and for AboutActivity's "tutorial" extra. The overlay covers the
     * whole screen until its close calls onCloseTutorial.
     */
    public void showTutorial() {
        if (tutorial != null) return;

        tutorial = new Tutorial(this);
        root.addView(tutorial, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void onCloseTutorial() {
        if (tutorial == null) return;

        root.removeView(tutorial);
        tutorial = null;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Position 0 is this screen. Any other replaces it, as ListActivity does.
        if (itemPosition == 0) return false;

        Intent intent;
        if (itemPosition == 1) {
            intent = new Intent(this, LastUpdateActivity.class);
        }
        else {
            intent = new Intent(this, ListActivity.class);
            intent.putExtra("filter", Filters.get(itemPosition).toString());
        }
        startActivity(intent);
        finish();

        return super.onNavigationItemSelected(itemPosition, itemId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ACCOUNTS, 1, R.string.menu_accounts);
        menu.add(0, MENU_SEARCH, 2, R.string.menu_search);
        menu.add(0, MENU_CAMPAIGNS, 3, R.string.menu_campaigns);
        // Settings and about.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ACCOUNTS:
                showAccounts();
                return true;
            case MENU_SEARCH:
                showSearch();
                return true;
            case MENU_CAMPAIGNS:
                startActivity(new Intent(this, CampaignListActivity.class));
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * The stored profiles; a row click switches to that profile and dismisses the dialog, which is
     * why the adapter is handed it.
     */
    private void showAccounts() {
        AccountsAlertAdapter adapter = new AccountsAlertAdapter(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_accounts)
                .setAdapter(adapter, null)
                .setPositiveButton(R.string.add_account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        startActivity(new Intent(FrontPageActivity.this, AddAccountActivity.class));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
        adapter.setDialog(dialog);
        dialog.show();
    }

    /**
     * The typed text goes to SearchActivity as it is (trimmed); SearchActivity refuses an empty
     * query.
     */
    private void showSearch() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(R.string.search_query_hint);

        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_search)
                .setView(input)
                .setPositiveButton(R.string.menu_search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(FrontPageActivity.this, SearchActivity.class);
                        intent.putExtra("query", input.getText().toString().trim());
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        // All null when onCreate went on to AddAccountActivity.
        if (holders != null) {
            for (SummaryHolder holder : holders) {
                if (holder != null) holder.onDestroy();
            }
            holders = null;
        }
        if (serviceComplete != null) {
            unregisterReceiver(serviceComplete);
            serviceComplete = null;
        }

        super.onDestroy();
    }
}
