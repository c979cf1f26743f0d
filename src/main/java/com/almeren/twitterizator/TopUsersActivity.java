/*
 * Resolves the period from the intent, then addTab builds one StatusChart per status type and
 * gives its view to the TabHost through a content factory. Both charts get the same period, so the
 * two tabs always cover the same window; the tab styling and banner slot come after the tabs
 * exist.
 */
package com.almeren.twitterizator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.almeren.adapters.StatusChart;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Utils;

/**
 * Who retweeted and who mentioned the profile most in the "period" extra (a PeriodTypes name), one
 * StatusChart list per tab.
 */
public class TopUsersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_users);

        // Not in the navigation list.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // PeriodTypes.get throws on null; without the extra the lists cover all time.
        String periodExtra = getIntent().getStringExtra("period");
        PeriodTypes period = periodExtra == null ? PeriodTypes.NONE : PeriodTypes.get(periodExtra);

        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // TabHost found by id rather than through a TabActivity must be set up before any addTab
        // call, or adding a tab throws.
        tabHost.setup();

        LayoutInflater inflater = LayoutInflater.from(this);
        addTab(tabHost, inflater, Types.RETWEETS, R.string.top_users_retweets, period);
        addTab(tabHost, inflater, Types.MENTIONS, R.string.top_users_mentions, period);

        Utils.preHoloTab(tabHost, this);

        adView = TAdView.instance(this);
    }

    private void addTab(TabHost tabHost, LayoutInflater inflater, Types type, int titleId, PeriodTypes period) {
        // The tab tag is the type's name, so the two tabs get distinct tags and a third type would
        // get its own.
        final StatusChart chart = new StatusChart(inflater, tabHost.getTabContentView(), this, type.toString(), period);

        tabHost.addTab(tabHost.newTabSpec(type.toString())
                .setIndicator(getString(titleId))
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        // TabHost asks the factory for content when it needs it; the chart built
                        // once in addTab serves every call.
                        return chart.getView();
                    }
                }));
    }
}
