/*
 * Supplies four statistics rows for one summary tab: last update, today, last week and last month.
 * upload() rebuilds the list from the current type and tab, so setType and setTab have to run
 * first. Each row is a Detail drawn by a SummaryDetailHolder that is stored in the view tag.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.almeren.twitterizator.R;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;

import java.util.ArrayList;

public class SummaryDetailAdapter extends StateAdapter{
    private ArrayList<Detail> list = new ArrayList<>();
    private Types type;
    private int tab;

    public SummaryDetailAdapter(Context context) {
        super(context);
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public void setType(Types type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    protected View bindView(int position, int type, View view, ViewGroup parent) {
        // The tag was set by SummaryDetailHolder.initView when newView created the row.
        SummaryDetailHolder holder = (SummaryDetailHolder) view.getTag();
        holder.bindView(getItem(position));
        return view;
    }

    @Override
    protected View newView(int type, View view, ViewGroup parent) {
        SummaryDetailHolder holder = new SummaryDetailHolder(this);
        return holder.getNewView();
    }

    @Override
    public void upload() {
        // Clearing first keeps the list at exactly four rows however often upload runs, for
        // example on each statistics broadcast.
        list.clear();
        list.add(new Detail(PeriodTypes.LAST_UPDATE, type, tab));
        list.add(new Detail(PeriodTypes.DAY, type, tab));
        list.add(new Detail(PeriodTypes.WEEK, type, tab));
        list.add(new Detail(PeriodTypes.MONTH, type, tab));
        notifyDataSetChanged();
    }

    /**
     * An inner, not static, class, so the constructor can read the adapter's context to look up
     * the localized title.
     */
    public class Detail{
        public int tab;
        public Types type;
        public PeriodTypes periodType;
        public String title;

        public Detail(PeriodTypes period, Types type, int tab) {
            this.periodType = period;
            this.type = type;
            this.tab = tab;

            // Any other period leaves title null.
            if (period == PeriodTypes.LAST_UPDATE)
                this.title = context.getResources().getString(R.string.last_update);
            if (period == PeriodTypes.DAY)
                this.title = context.getResources().getString(R.string.for_today);
            if (period == PeriodTypes.WEEK)
                this.title = context.getResources().getString(R.string.last_week);
            if (period == PeriodTypes.MONTH)
                this.title = context.getResources().getString(R.string.last_month);
        }
    }
}
