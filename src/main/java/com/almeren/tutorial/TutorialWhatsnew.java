/*
 * Shows a dialog as soon as it is constructed, listing the what's-new strings under a title that
 * adds the installed version name. The rows come from the whats_new string array through an inner
 * adapter that puts a dash before each entry. The positive button asks the hosting
 * FrontPageActivity to show the tutorial, and the negative one only dismisses. The Activity passed
 * in must therefore be a FrontPageActivity for the first button to work.
 */
package com.almeren.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dynamixsoftware.ErrorAgent;
import com.almeren.twitterizator.FrontPageActivity;
import com.almeren.twitterizator.R;

public class TutorialWhatsnew {
    private Activity activity;

    public TutorialWhatsnew(Activity context) {
        activity = context;
        init();
    }


    private void init() {
        // Fallback title suffix, kept only when the package lookup below fails.
        String versionName = "2";

        try {
            // Looks up this app's own package. On failure the error is reported and the fallback
            // stays.
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorAgent.reportError(e, null);
            e.printStackTrace();
        }

        // A plain ListView with dividers removed, used as the dialog's whole content.
        ListView listView = new ListView(activity);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        TAdapter adapter = new TAdapter();
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(listView)
                .setTitle(activity.getResources().getString(R.string.whats_new_title) + " " + versionName)
                .setPositiveButton(activity.getResources().getString(R.string.show_tutorial), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((FrontPageActivity) activity).showTutorial();
                    }
                }).setNegativeButton(activity.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is shown straight from the constructor, and no reference to it is kept.
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private class TAdapter extends BaseAdapter {
        private String[] list;

        public TAdapter() {
            // Loaded once when the adapter is built; getCount and getItem both read this array.
            list = activity.getResources().getStringArray(R.array.whats_new);
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public String getItem(int position) {
            // Example: an entry "X" is shown as " - X".
            return " - " + list[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row gets the same id; BaseAdapter reports no stable ids by default, so the
            // list does not rely on them.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Inflates a new row only when the ListView has no recycled one to reuse.
            if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.whats_new_item, null);

            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(getItem(position));

            return convertView;
        }
    }

}
