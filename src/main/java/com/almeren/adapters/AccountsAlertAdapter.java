/*
 * Lists every stored profile for a profile-choosing dialog. The constructor builds a TProfile from
 * each id the database returns, and getView reuses the inner holder kept in a recycled row's tag
 * or makes a new one. The holder's bindView shows the screen name, network name, avatar, a check
 * on the current profile and an enabled box. The discard icon asks for confirmation through
 * RemoveProfileListener and DismissDialogListener, the box saves the enabled flag, and any other
 * click makes the profile current. When the context is FrontPageActivity, setDialog has to be
 * called first, because that branch dismisses the dialog.
 */
package com.almeren.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.Distribution;
import com.almeren.twitterizator.FrontPageActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.utils.Preferences;

import java.util.ArrayList;

public class AccountsAlertAdapter extends BaseAdapter {
    Context context;
    ArrayList<TProfile> profiles;
    private AlertDialog dialog;

    public AccountsAlertAdapter(Context context) {
        this.context = context;
        this.profiles = new ArrayList<TProfile>();

        // Each row's _id builds one TProfile; an empty cursor leaves the list empty, and the
        // cursor is closed afterwards.
        Cursor cursor = Twitterizator.db.getProfiles();
        if (cursor.moveToFirst()) {
            do {
                profiles.add(new TProfile(cursor.getLong(cursor.getColumnIndex("_id"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public int getViewTypeCount() {
        // There is one row layout, so a recycled view always carries this holder in its tag.
        return 1;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public TProfile getItem(int i) {
        return profiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        AccountHolder holder;

        // The holder is bound again for the new position, and bindView returns its view.
        if (view != null) holder = (AccountHolder) view.getTag();
        else holder = new AccountHolder();

        return holder.bindView(getItem(i));
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    class AccountHolder implements View.OnClickListener {
        /**
         * Gives the dialog listeners in this package access to the context and the profile list.
         */
        final AccountsAlertAdapter adapter = AccountsAlertAdapter.this;
        private ImageView avatar;
        private TextView name;
        private ImageView check;
        private TextView netName;
        private CheckBox enabled;
        private ImageView discard;
        private LinearLayout container;
        private LinearLayout view;
        /**
         * The profile bound last; the click handlers and the removal listener act on it.
         */
        TProfile profile;

        public AccountHolder() {
            view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.alert_add_account, null);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            check = (ImageView) view.findViewById(R.id.check);
            netName = (TextView) view.findViewById(R.id.net_name);
            enabled = (CheckBox) view.findViewById(R.id.enabled);
            discard = (ImageView) view.findViewById(R.id.discard);
            container = (LinearLayout) view.findViewById(R.id.container);

            // The enabled box gets its listener in bindView.
            container.setOnClickListener(AccountHolder.this);
            discard.setOnClickListener(AccountHolder.this);

            view.setTag(this);
        }

        public View bindView(final TProfile p) {
            this.profile = p;

            avatar.setVisibility(View.VISIBLE);
            // Shows "@" plus the screen name, and the network name in lower case.
            name.setText("@" + p.screenName);
            netName.setText(p.system.toString().toLowerCase());

            // The avatar is loaded when the database has one. Otherwise the options' empty image
            // replaces what a recycled row showed.
            String av = Twitterizator.db.getAccountAvatar(p.accountId);
            if (av != null) {
                ImageLoader.getInstance().displayImage(av, avatar, Twitterizator.imageOptions);
            } else ImageLoader.getInstance().displayImage(null, avatar, Twitterizator.imageOptions);

            // The check shows only for the profile whose id matches the stored current id;
            // INVISIBLE keeps its space.
            check.setVisibility(p.id == Preferences.getProfileId(context) ? View.VISIBLE : View.INVISIBLE);
            enabled.setChecked(profile.enabled);
            enabled.setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.discard:
                    // Removing is a feature of the paid version; the free one shows the premium dialog.
                    if (Distribution.isPremium)
                        new AlertDialog.Builder(context).setMessage(R.string.remove)
                                .setPositiveButton(R.string.remove, new RemoveProfileListener(this))
                                .setNegativeButton(R.string.cancel, new DismissDialogListener(this)).show();
                    else Distribution.showPremiumDialog(context, R.string.premium_discard_account);
                    break;
                case R.id.enabled:
                    // The box state is saved as soon as it changes.
                    profile.enabled = ((CheckBox) v).isChecked();
                    profile.save();
                    break;
                default:
                    // Makes this profile current and reloads it. In FrontPageActivity it
                    // broadcasts a statistics update and closes the dialog; elsewhere it opens
                    // FrontPageActivity and ends the current Activity, so the context must be an
                    // Activity there.
                    Preferences.setProfileId(context, profile.id);
                    Twitterizator.getInstance().updateProfile();
                    if (context instanceof FrontPageActivity) {
                        context.sendBroadcast(new Intent(context.getString(R.string.broadcast_update_statistic)));
                        dialog.dismiss();
                    }
                    else {
                        context.startActivity(new Intent(context, FrontPageActivity.class));
                        ((Activity) context).finish();
                    }

                    break;
            }
        }
    }
}
