/*
 * Builds the updates screen for one filter: it inflates the fragment layout, finds the latest
 * stored update matching the filter for the current profile, and wires an AccountsAdapter to the
 * pull-to-refresh list. The constructor runs its steps in a fixed order, because the adapter setup
 * reads the update chosen first and the list view found during inflation. The initial load and
 * each pull on the list both ask the adapter to upload.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Filters;
import com.almeren.types.Subtypes;
import com.almeren.types.TOperation;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;

public class UpdatesHolder {

    private LayoutInflater inflater;
    private ViewGroup container;
    private Context context;
    private Filters filter;
    private PeriodTypes period;
    private View view;

    private PullToRefreshListView listView;
    private AccountsAdapter adapter;
    private Updates update;

    public UpdatesHolder(LayoutInflater inflater, ViewGroup container, Context context, String filter, String period) {
        this.inflater = inflater;
        this.container = container;
        this.context = context;
        this.filter = Filters.get(filter);
        this.period = PeriodTypes.get(period);

        getUpdate();
        initView();
        bindView();
        initAdapter();
    }

    private void getUpdate() {
        // Each of the four filters maps to a type and subtype pair, for example NEW_FRIENDS to
        // FRIENDS and NEW; any other filter leaves update null.
        if (filter == Filters.LOST_FOLLOWERS) {
            update = Updates.getLast(Twitterizator.profile, Types.FOLLOWERS, Subtypes.LOST);
        }

        if (filter == Filters.LOST_FRIENDS) {
            update = Updates.getLast(Twitterizator.profile, Types.FRIENDS, Subtypes.LOST);
        }

        if (filter == Filters.NEW_FOLLOWERS) {
            update = Updates.getLast(Twitterizator.profile, Types.FOLLOWERS, Subtypes.NEW);
        }

        if (filter == Filters.NEW_FRIENDS) {
            update = Updates.getLast(Twitterizator.profile, Types.FRIENDS, Subtypes.NEW);
        }
    }

    private void initView() {
        // Inflated with attachToRoot false, so the view is returned for the caller to attach to
        // the container.
        view = inflater.inflate(R.layout.fragment_updates, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
    }

    private void bindView() {

    }

    private void initAdapter() {
        adapter = new AccountsAdapter(context);
        adapter.setFilter(filter);
        adapter.setUpdate(update);
        adapter.setPeriod(period);
        adapter.setOperation(TOperation.get(filter));
        listView.setAdapter(adapter);
        adapter.setListView(listView);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                adapter.upload();
            }
        });

        // The first upload starts here; later ones come from the refresh listener above.
        adapter.showLoading();
        adapter.upload();
    }

    public View getView() {
        return view;
    }
}
