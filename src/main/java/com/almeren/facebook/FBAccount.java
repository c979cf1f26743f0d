/*
 * Fetches one user from the Graph API by numeric id and stores it as a local account record. A
 * caller sets the id, and optionally the friend and follower flags, then calls execute. The
 * request runs asynchronously on the session that FBCore opened, and its callback merges the
 * returned fields into the stored record for that id, creating the record if none exists. It then
 * saves the record and passes the result to the listener.
 */
package com.almeren.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FBAccount extends FBCore {
    private TAccount account;
    private long accountId;
    /**
     * Boxed, so they stay null when their setter is never called; fillAccount receives them as
     * they are.
     */
    private Boolean isFollower;
    private Boolean isFriend;

    public FBAccount(Context context, TProfile profile, List<String> permissions, Session.StatusCallback statusCallback) {
        super(context, profile, permissions, statusCallback);
    }

    @Override
    public void execute() {
        // The path is the bare id, e.g. 12345 requests /12345 with the fields listed in
        // fieldsUser.
        String path = String.valueOf(accountId);
        DefaultRequestCallback callback = new DefaultRequestCallback();
        Bundle params = new Bundle();
        params.putString("fields", fieldsUser);
        new Request(currentSession, path, params, HttpMethod.GET, callback).executeAsync();
    }

    public TAccount getAccount(){
        return account;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setAccount(TAccount account){
        this.account = account;
    }

    public void setFollower(boolean isFollower){
        this.isFollower = isFollower;
    }

    public void setFriend(boolean isFriend){
        this.isFriend = isFriend;
    }

    private class DefaultRequestCallback implements Request.Callback {

        @Override
        public void onCompleted(Response response) {
            // When there is no graph object, nothing is stored and only the listener call below
            // runs.
            GraphObject graphObject = response.getGraphObject();
            if (graphObject != null) {
                try {
                    JSONObject fAccount = graphObject.getInnerJSONObject();
                    TAccount account = TAccount.getAccount(profile, fAccount.getLong("id"));
                    if (account == null) account = new TAccount();
                    TAccount.fillAccount(account, profile, fAccount, isFriend, isFollower).save();
                    // The stored user is what getAccount and the listener hand on.
                    setAccount(account);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs whether or not the fetch worked. Here account is the field, not the local in
            // the try, so after a failure the listener gets whatever account was set before, or
            // null if none was.
            if (listener != null) listener.onComplete(account);
        }
    }
}
