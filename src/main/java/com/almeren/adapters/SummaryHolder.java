/*
 * Builds one page of the summary screen: a header with current totals and a list of period rows
 * from SummaryDetailAdapter. The constructor runs initView, bindView and initAdapter in that
 * order, since binding needs the inflated views and the adapter needs the list view. initView also
 * registers a broadcast receiver, which rebinds the header and reloads the adapter on each
 * statistics-update broadcast. The receiver stays registered on the given context until onDestroy
 * unregisters it.
 */
package com.almeren.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.almeren.models.TStatus;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.Tabs;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Preferences;

public class SummaryHolder implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    private ViewGroup container;
    private View view;
    private BroadcastReceiver broadcast;
    private TextView summaryCount;
    private TextView summaryCountRetweets;
    private TextView summaryCountMentions;
    private TextView title;
    private SummaryDetailAdapter adapter;
    private int tab;
    private Types type;
    private ListView listView;

    public SummaryHolder(LayoutInflater inflater, ViewGroup container, Context context, int tab) {
        this.inflater = inflater;
        this.container = container;
        this.context = context;
        this.tab = tab;
        // The type is derived from the tab and handed to the adapter so its rows query the
        // matching data.
        this.type = Types.fromTabs(tab);

        initView();
        bindView();
        initAdapter();
    }

    private void initView() {
        int fontSize = Preferences.getFontSize(context);
        // The retweets/mentions layout has two counters and no title, while the other tabs have
        // one counter and a title, so only the matching fields are ever set.
        if (tab == Tabs.RTMENTIONS){
            view = inflater.inflate(R.layout.fragment_summary_element_rt, container, false);
            summaryCountRetweets = (TextView) view.findViewById(R.id.summaryCountRetweets);
            summaryCountMentions = (TextView) view.findViewById(R.id.summaryCountMentions);

            summaryCountRetweets.setOnClickListener(this);
            summaryCountMentions.setOnClickListener(this);
        } else {
            view = inflater.inflate(R.layout.fragment_summary_element, container, false);
            summaryCount = (TextView) view.findViewById(R.id.summaryCount);
            title = (TextView) view.findViewById(R.id.title);

            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

            summaryCount.setOnClickListener(this);
        }

        // Both layouts are expected to hold the same listView id.
        listView = (ListView) view.findViewById(R.id.listView);

        broadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bindView();
                adapter.upload();
            }
        };
        // The action name comes from a string resource, so senders must use the same resource to
        // reach this receiver.
        context.registerReceiver(broadcast, new IntentFilter(context.getString(R.string.broadcast_update_statistic)));
    }

    private void bindView() {
        // Any other tab value leaves the header as inflated.
        if (tab == Tabs.FOLLOWERS) {
            bindViewFollowers();
        } else if (tab == Tabs.FRIENDS){
            bindViewFriends();
        } else if (tab == Tabs.FRIENDSHIP){
            bindViewFriendship();
        } else if (tab == Tabs.RTMENTIONS){
            bindViewRtMentions();
        }
    }

    private void bindViewFollowers() {
        title.setText(context.getResources().getString(R.string.followers_title));
        // The header uses period NONE and offset 0, unlike the detail rows, which ask for specific
        // periods.
        summaryCount.setText(String.valueOf(Twitterizator.db.getCountAccounts(Twitterizator.profile, Types.FOLLOWERS, PeriodTypes.NONE, 0)));
    }

    private void bindViewFriends() {
        title.setText(context.getResources().getString(R.string.friends_title));
        summaryCount.setText(String.valueOf(Twitterizator.db.getCountAccounts(Twitterizator.profile, Types.FRIENDS, PeriodTypes.NONE, 0)));
    }

    private void bindViewFriendship() {
        title.setText(context.getResources().getString(R.string.friendship_title));
        summaryCount.setText(String.valueOf(Twitterizator.db.getCountAccounts(Twitterizator.profile, Types.FRIENDSHIP, PeriodTypes.NONE, 0)));
    }

    private void bindViewRtMentions() {
        // The retweets/mentions header shows today's counts, taken with PeriodTypes.DAY and offset
        // 0.
        summaryCountRetweets.setText(String.valueOf(TStatus.getCount(Twitterizator.profile, Types.RETWEETS, PeriodTypes.DAY, 0)));
        summaryCountMentions.setText(String.valueOf(TStatus.getCount(Twitterizator.profile, Types.MENTIONS, PeriodTypes.DAY, 0)));
    }

    private void initAdapter() {
        adapter = new SummaryDetailAdapter(context);
        adapter.setType(type);
        adapter.setTab(tab);
        listView.setAdapter(adapter);
        // Filling the list right away shows the four period rows without waiting for a broadcast.
        adapter.upload();
    }

    public View getView() {
        return view;
    }

    @Override
    public void onClick(View v) {

    }

    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // for example on a second call; catching it lets teardown go on.
        try {
            context.unregisterReceiver(broadcast);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
