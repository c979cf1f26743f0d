/*
 * Feeds a spinner with one row per CampaignTarget value, each showing the value's text and icon.
 * The constructor copies the enum once into two parallel arrays, so a position indexes both and
 * follows CampaignTarget.values() order. getItem pairs the two entries into a Target, and getView
 * puts that Target into a recycled row.
 */
package com.almeren.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almeren.twitterizator.R;
import com.almeren.twitterizator.campaign.CampaignTarget;

public class TargetSpinnerAdapter extends BaseAdapter {

    private Context context;
    private String names[];
    private Drawable icons[];

    public TargetSpinnerAdapter(Context context) {
        this.context = context;

        final CampaignTarget targets[] = CampaignTarget.values();
        names = new String[targets.length];
        icons = new Drawable[targets.length];

        // Index i fills both arrays, which keeps names and icons aligned; with three targets,
        // position 2 is the third enum value in both.
        for (int i = 0; i < targets.length; i++) {
            names[i] = targets[i].toString();
            icons[i] = CampaignTarget.getIco(context, targets[i]);
        }
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Target getItem(int position) {
        // A new Target is built on every call, so changing the returned object does not touch the
        // arrays.
        Target target = new Target();

        target.ico = icons[position];
        target.name = names[position];

        return target;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class Holder {
        public ImageView ico;
        public TextView name;
    }

    public class Target {
        public Drawable ico;
        public String name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated and its views looked up only when no recycled view is given; the
        // Holder kept in the tag lets later calls skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.campaign_target_spinner, null);
            Holder holder = new Holder();

            holder.ico = (ImageView) convertView.findViewById(R.id.ico);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(holder);
        }

        Target target = getItem(position);
        Holder holder = (Holder) convertView.getTag();

        holder.name.setText(target.name);
        holder.ico.setImageDrawable(target.ico);

        return convertView;
    }
}
