/*
 * Confirms the removal of a profile. It closes the dialog and starts RemoveAccountTask for the
 * holder's profile. If that was the last profile it opens FrontPageActivity; otherwise it drops
 * the profile from the adapter's list. If the dropped profile was current, the first remaining one
 * becomes current and a statistics update is broadcast.
 */
package com.almeren.adapters;

import android.content.DialogInterface;
import android.content.Intent;

import com.almeren.async_tasks.RemoveAccountTask;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.FrontPageActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.utils.Preferences;

class RemoveProfileListener implements DialogInterface.OnClickListener {
    final AccountsAlertAdapter.AccountHolder holder;

    RemoveProfileListener(AccountsAlertAdapter.AccountHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        new RemoveAccountTask(holder.adapter.context).setProfile(holder.profile).execute();

        if (holder.adapter.profiles.size() == 1) holder.adapter.context.startActivity(new Intent(holder.adapter.context, FrontPageActivity.class));
        else {
            for (int i=0; i<holder.adapter.profiles.size(); i++) {
                TProfile p = holder.adapter.profiles.get(i);
                if (p.id == holder.profile.id) holder.adapter.profiles.remove(i);
            }

            if (holder.profile.id == Twitterizator.profile.id) {
                // With profiles [A, B], removing the current A leaves [B], so B becomes current.
                Preferences.setProfileId(holder.adapter.context, holder.adapter.profiles.get(0).id);
                Twitterizator.getInstance().updateProfile();
                holder.adapter.context.sendBroadcast(new Intent(holder.adapter.context.getString(R.string.broadcast_update_statistic)));
            }
            holder.adapter.notifyDataSetChanged();
        }
    }
}
