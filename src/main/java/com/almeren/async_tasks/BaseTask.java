/*
 * Base for background tasks that hold a context, an optional listener, and a profile, an account
 * or an account id, depending on the constructor used; fields a constructor does not set stay null
 * or 0. Its doInBackground does nothing, so subclasses do their work and then call it.
 * onPostExecute, which AsyncTask runs on the main thread, calls the listener's no-argument
 * onComplete if one is set.
 */
package com.almeren.async_tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;

public abstract class BaseTask extends AsyncTask<Void, Void, Void> {

    protected Context context;
    protected long accountId;
    protected TProfile profile;
    protected TAccount account;

    protected TOnCompleteListener listener;

    public BaseTask(Context context, TOnCompleteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public BaseTask(Context context, TAccount account, TOnCompleteListener listener) {
        this.context = context;
        this.listener = listener;
        this.account = account;
    }

    public BaseTask(Context context, long accountId, TOnCompleteListener listener) {
        this.context = context;
        this.listener = listener;
        this.accountId = accountId;
    }

    /**
     * Leaves the listener null until setListener is called, so completion is otherwise not
     * reported.
     */
    public BaseTask(Context context) {
        this.context = context;
    }

    public BaseTask(Context context, TProfile profile, TOnCompleteListener listener) {
        this.context = context;
        this.profile = profile;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (listener != null) listener.onComplete();
    }

    public void setListener(TOnCompleteListener listener) {
        this.listener = listener;
    }
}
