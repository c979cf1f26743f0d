/*
 * Lists a profile's campaigns from the CampaignStat cursor, filtered by status and target.
 * onUpload reads the profile, status and target, so the setters have to run before a load. Each
 * row is built with a CampaignHolder in newView; bindView fills it from the holder in the view's
 * tag, or gives the empty layout when no campaign matched.
 */
package com.almeren.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.almeren.models.TProfile;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.campaign.CStatus;
import com.almeren.twitterizator.campaign.Campaign;
import com.almeren.twitterizator.campaign.CampaignStat;
import com.almeren.twitterizator.campaign.CampaignTarget;

import java.util.ArrayList;

public class CampaignAdapter extends StateAdapter {
    private ArrayList<Campaign> list;
    private TProfile profile;
    private CStatus status;
    private CampaignTarget target;
    private boolean empty = false;

    public CampaignAdapter(Context context) {
        super(context);
        list = new ArrayList<Campaign>();
    }

    public void setStatus(CStatus status) {
        this.status = status;
    }

    public void setProfile(TProfile profile) {
        this.profile = profile;
    }

    public void setTarget(CampaignTarget target) {
        this.target = target;
    }

    /**
     * Appends to the current list, and refresh clears it first. No rows marks the adapter empty
     * and adds one null placeholder; rows clear the mark.
     */
    @Override
    public void onUpload() {
        // Each Campaign is built from the cursor's current row.
        CampaignStat stat = new CampaignStat(profile);
        Cursor cursor = stat.getCampaignsCursor(status, target, null);
        if (cursor.moveToFirst()) {
            empty = false;
            do {
                Campaign campaign = new Campaign(profile, cursor);
                if (campaign != null) list.add(campaign);
            } while (cursor.moveToNext());
        } else {
            empty = true;
            // The null placeholder keeps the count at one, so a single empty row is drawn.
            list.add(null);
        }
        cursor.close();
        notifyDataSetChanged();
    }

    @Override
    public Campaign getItem(int i) {
        return list.get(i);
    }

    @Override
    protected View newView(int viewType, View convertView, ViewGroup parent) {
        // Every call makes a new holder, whatever the view type.
        CampaignHolder holder = new CampaignHolder(this);
        return holder.getNewView();
    }

    @Override
    protected View bindView(int i, int viewType, View convertView, ViewGroup parent) {
        View view = convertView;
        // When empty, each bind inflates a fresh empty layout instead of the passed view.
        if (empty) view = LayoutInflater.from(context).inflate(R.layout.list_account_empty, null);
        else {
            CampaignHolder holder = (CampaignHolder) view.getTag();
            holder.bindView(getItem(i));
        }
        return view;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public void refresh() {
        // Clears the rows first so the following load rebuilds the list from scratch rather than
        // appending.
        list.clear();
        upload();
    }
}
