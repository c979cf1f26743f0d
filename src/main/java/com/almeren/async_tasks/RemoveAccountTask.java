/*
 * Deletes a profile's account from the database on a background thread, then lets BaseTask report
 * completion to the listener. setProfile returns the task for chaining and must be called before
 * execute, because the profile is read only in doInBackground.
 */
package com.almeren.async_tasks;

import android.content.Context;

import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;

public class RemoveAccountTask extends BaseTask {

    /**
     * This field hides BaseTask's profile, so only setProfile fills the one the removal uses.
     */
    private TProfile profile;

    public RemoveAccountTask(Context context, TOnCompleteListener listener) {
        super(context, listener);
    }

    public RemoveAccountTask(Context context) {
        super(context);
    }

    public RemoveAccountTask setProfile(TProfile profile) {
        this.profile = profile;
        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {

        Twitterizator.db.removeAccount(profile);

        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // BaseTask tells the listener.
        super.onPostExecute(aVoid);
    }
}
