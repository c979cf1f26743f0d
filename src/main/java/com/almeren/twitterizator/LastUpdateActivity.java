package com.almeren.twitterizator;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.almeren.adapters.UpdatesHolder;
import com.almeren.types.Filters;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Utils;

/**
 * New and lost followers/friends, one UpdatesHolder list per tab. From the navigation list it has
 * no extras and shows all four for the last update; from SummaryDetailHolder "type" (FOLLOWERS or
 * FRIENDS) keeps the two of that type and "period" names the PeriodTypes.
 */
public class LastUpdateActivity extends BaseActivity {
    /**
     * Position of this screen in R.array.locations.
     */
    private static final int POSITION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_update);

        initActionbar();

        // PeriodTypes.get throws on null, so no extra means the last update.
        String period = getIntent().getStringExtra("period");
        if (period == null) period = PeriodTypes.LAST_UPDATE.toString();

        Types type = Types.get(getIntent().getStringExtra("type"));
        Filters[] filters;
        if (type == Types.FOLLOWERS)
            filters = new Filters[]{ Filters.NEW_FOLLOWERS, Filters.LOST_FOLLOWERS };
        else if (type == Types.FRIENDS)
            filters = new Filters[]{ Filters.NEW_FRIENDS, Filters.LOST_FRIENDS };
        else
            filters = new Filters[]{ Filters.NEW_FOLLOWERS, Filters.LOST_FOLLOWERS, Filters.NEW_FRIENDS, Filters.LOST_FRIENDS };

        initTabs(filters, period);

        adView = TAdView.instance(this);
    }

    @Override
    protected void initActionbar() {
        super.initActionbar();
        getSupportActionBar().setSelectedNavigationItem(POSITION);
    }

    private void initTabs(Filters[] filters, String period) {
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        // Each tab is named as its filter is in the navigation list, which follows Filters' order.
        String[] titles = getResources().getStringArray(R.array.locations);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Filters filter : filters) {
            final UpdatesHolder holder = new UpdatesHolder(inflater, tabHost.getTabContentView(), this, filter.toString(), period);

            tabHost.addTab(tabHost.newTabSpec(filter.toString())
                    .setIndicator(titles[filter.ordinal()])
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return holder.getView();
                        }
                    }));
        }

        Utils.preHoloTab(tabHost, this);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Selecting this screen again changes nothing. Any other position replaces it, as
        // ListActivity does.
        if (itemPosition == POSITION) return false;

        if (itemPosition == 0) {
            openFrontPage();
        }
        else {
            Intent intent = new Intent(this, ListActivity.class);
            intent.putExtra("filter", Filters.get(itemPosition).toString());
            startActivity(intent);
            finish();
        }

        return super.onNavigationItemSelected(itemPosition, itemId);
    }

    @Override
    public void onBackPressed() {
        // From the navigation list there is no front page below this screen.
        openFrontPage();
    }

    /**
     * Goes back to the front page below, when SummaryDetailHolder opened this screen, or starts one.
     */
    private void openFrontPage() {
        Intent intent = new Intent(this, FrontPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
