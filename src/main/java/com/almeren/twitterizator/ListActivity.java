/*
 * Shows a pull-to-refresh list of accounts filtered by a Filters value, which comes first from the
 * filter extra and then from the action bar's navigation list. onCreate reads the filter, selects
 * the matching navigation item, and builds an AccountsAdapter. The adapter loads at once and
 * reloads on a pull, on a new filter, on a new period from the options menu, and after returning
 * from settings. Navigation positions 0 and 1 leave for the front page and last-update screens
 * instead of filtering, and Back always returns to the front page.
 */
package com.almeren.twitterizator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almeren.adapters.AccountsAdapter;
import com.almeren.models.RequestCode;
import com.almeren.types.Filters;
import com.almeren.utils.Preferences;

public class ListActivity extends BaseActivity {
    private Filters filter;
    private AccountsAdapter adapter;
    private PullToRefreshListView pullToRefreshView;
    /**
     * True until the first navigation callback, which is used only to clear it, so the selection
     * made in initActionbar does not reload the list.
     */
    private boolean launch = true;
    /**
     * Kept from onCreateOptionsMenu so navigation can show or hide the period item; null until the
     * menu is created.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        filter = Filters.get(getIntent().getStringExtra("filter"));
        initActionbar();
        initViews();
        initAdapter();
        adView = TAdView.instance(this);
    }

    private void initViews() {
        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    }

    @Override
    protected void initActionbar() {
        super.initActionbar();
        // The navigation position is the filter's ordinal, which matches Filters.get(itemPosition)
        // in onNavigationItemSelected.
        getSupportActionBar().setSelectedNavigationItem(Filters.get(filter.toString()).ordinal());
    }

    /**
     * Creates a fresh adapter on each call. The list view is attached after setAdapter, and
     * showLoading runs before the first upload.
     */
    private void initAdapter() {
        adapter = new AccountsAdapter(this);
        adapter.setFilter(filter);
        pullToRefreshView.setAdapter(adapter);
        adapter.setListView(pullToRefreshView);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                adapter.upload();
            }
        });
        adapter.showLoading();
        adapter.upload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RequestCode.SETTINGS:
                // Returning from settings rebuilds the adapter so the list loads again.
                initAdapter();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (launch) {
            launch = false;
        }
        else {
            filter = Filters.get(itemPosition);
            if (menu != null) {
                // The period item, id 0 and added first, is shown only for the four new or lost
                // filters.
                if (filter == Filters.LOST_FOLLOWERS || filter == Filters.LOST_FRIENDS || filter == Filters.NEW_FOLLOWERS || filter == Filters.NEW_FRIENDS) {
                    menu.getItem(0).setVisible(true);
                }
                else {
                    menu.getItem(0).setVisible(false);
                }
            }

            /** Front page is selected. Go back and open it. */
            if (itemPosition == 0) {
                Intent intent = new Intent(this, FrontPageActivity.class);
                startActivity(intent);
                finish();
            }
            else if (itemPosition == 1) {
                Intent intent = new Intent(this, LastUpdateActivity.class);
                startActivity(intent);
                finish();
            }
            else {
                // Any other position stays on this screen: the loading state is shown, the filter
                // is swapped, and the list reloads.
                adapter.showLoading();
                adapter.setFilter(filter);
                adapter.upload();
            }
            return super.onNavigationItemSelected(itemPosition, itemId);
        }
        // Only the ignored first callback returns false.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 0 opens the period picker and id 1 opens settings; onMenuItemSelected switches on
        // these ids.
        menu.add(0, 0, 0, getResources().getString(R.string.period));
        menu.add(0, 1, 0, getResources().getString(R.string.settings));
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startActivityForResult(new Intent(this, SettingsActivity.class), RequestCode.SETTINGS);
                break;

            case 0:
                // The stored period is an index into TPeriod.filterDateTitles and marks the
                // checked row. Picking a row saves its index and reloads the list.
                int checkedItem = Preferences.getPeriod(context);
                String[] items = TPeriod.filterDateTitles;
                AlertDialog.Builder popup = new AlertDialog.Builder(this);
                popup.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.setPeriod(ListActivity.this, which);
                        dialog.dismiss();

                        adapter.showLoading();
                        adapter.upload();
                    }
                });
                popup.create().show();
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        // Back opens the front page and finishes this screen instead of returning to the previous
        // one.
        Intent intent = new Intent(this, FrontPageActivity.class);
        startActivity(intent);
        finish();
    }
}
