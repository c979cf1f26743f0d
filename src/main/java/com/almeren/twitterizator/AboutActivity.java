/*
 * Shows the About screen: the app version, the distributor and a free or paid label, above a list
 * of actions read from a string array. The adapter cuts the array's last entry when there is no
 * premium link. Each row's position, kept in a ViewHolder tag, picks both its icon and what a
 * click does: share text, open the official page, reopen the front page in tutorial mode, open the
 * FAQ, or open the premium store page. Positions 0 to 4 must therefore stay in the same order as
 * R.array.about_items.
 */
package com.almeren.twitterizator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.dynamixsoftware.ErrorAgent;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("InlinedApi")
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag on each row view. position is rewritten on every bind, so a recycled row acts as the
     * item it now shows.
     */
    private class ViewHolder {
        public TextView textView;
        public ImageView iconView;
        public int position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        ListView lv = (ListView) findViewById(R.id.listView);
        AboutAdapter adapter = new AboutAdapter();
        lv.setAdapter(adapter);

        // get version
        PackageInfo pinfo;
        try {
            // Looks up this package's own info. On NameNotFoundException the error is only
            // reported, and the version view is made visible only on success.
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView version = (TextView) findViewById(R.id.version);
            String versionStr = "Version " + pinfo.versionName;
            version.setText(versionStr);
            version.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorAgent.reportError(e, null);
            e.printStackTrace();
        }

        // get distributor
        TextView distributorView = (TextView) findViewById(R.id.distributor);
        distributorView.setText(getResources().getString(R.string.distributor) + " " + Distribution.distributor);

        // free or paid version
        TextView type = (TextView) findViewById(R.id.version_p);
        type.setText(Distribution.isPremium ? "Paid version" : "Free version");

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    }

    /**
     * Maps list positions 0 to 4 to drawables; any other position gives null, which getView shows
     * as a hidden icon. The i > 0 test works because resource ids are positive.
     */
    private Drawable getIcon(int position) {
        int i = -1;

        switch (position) {
            case 0:
                i = R.drawable.ic_share;
                break;
            case 1:
                i = R.drawable.ic_terms;
                break;
            case 2:
                i = R.drawable.ic_howtouse;
                break;
            case 3:
                i = R.drawable.ic_help;
                break;
            case 4:
                i = R.drawable.ic_upgrade;
                break;
        }

        if (i > 0)
            return getResources().getDrawable(i);

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the Settings and About menu that BaseActivity adds from showing on
        // this screen.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The tag is the ViewHolder set in getView, so this listener expects rows made by
        // AboutAdapter.
        ViewHolder holder = (ViewHolder) v.getTag();
        int position = holder.position;

        int messageId = R.string.share_subject;
        int textId = R.string.share_google;
        int shareId = R.string.share;

        // textId starts as the Google text, so any distributor not listed shares that text.
        if (Distribution.isGoogle())
            textId = R.string.share_google;
        else if (Distribution.isYandex())
            textId = R.string.share_yandex;
        else if (Distribution.isAmazon())
            textId = R.string.share_amazon;

        switch (position) {
            case 0:
                Map<String, String> data = new HashMap<String, String>();
                data.put("distributor", Distribution.distributor);
                FlurryWrapper.logEvent("share", data);

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(messageId));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getText(textId));
                sendIntent = Intent.createChooser(sendIntent, getText(shareId));
                startActivity(sendIntent);
                break;
            case 1:
                FlurryWrapper.logEvent("open_official_page");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(
                        R.string.off_page)));

                startActivity(intent);
                break;
            case 2:
                FlurryWrapper.logEvent("how_to_use");
                // The tutorial extra goes to a fresh front page, and this screen closes.
                intent = new Intent(this, FrontPageActivity.class);
                intent.putExtra("tutorial", true);
                startActivity(intent);
                finish();
                break;
            case 3:
                FlurryWrapper.logEvent("have_a_question");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_faq)));
                startActivity(intent);
                break;
            case 4:
                // Position 4 only exists when a premium link exists, because the adapter cuts the
                // list otherwise; the check repeats that test before building the URL.
                if (Distribution.getPremiumUrlId() != -1) {
                    FlurryWrapper.logEvent("upgrade");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(Distribution.getPremiumUrlId())));
                    startActivity(intent);
                }
                break;
        }
    }

    private class AboutAdapter extends BaseAdapter {
        String list[];

        public AboutAdapter() {
            list = getResources().getStringArray(R.array.about_items);
            // Without a premium link the last item is dropped: a 5-item array leaves positions 0
            // to 3, so the upgrade row at position 4 never appears.
            if (Distribution.getPremiumUrlId() == -1) {
                String[] newlist = new String[list.length - 1];
                for (int x = 0; x < newlist.length; x++) {
                    newlist[x] = list[x];
                }
                list = newlist;
            }
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public String getItem(int i) {
            return list[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String line = getItem(i);

            if (view == null) {
                // context is BaseActivity's themed action bar context, so rows inflate with that
                // theme.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.about_item, null);

                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.textView);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);

                view.setTag(holder);
                // The listener and holder are set only when a view is first made; recycled views
                // keep both.
                view.setOnClickListener(AboutActivity.this);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            holder.textView.setText(line);
            holder.position = i;

            Drawable d = getIcon(i);
            // INVISIBLE keeps the icon's space in the row.
            if (d == null)
                holder.iconView.setVisibility(View.INVISIBLE);
            else
                holder.iconView.setImageDrawable(d);

            return view;
        }
    }
}
