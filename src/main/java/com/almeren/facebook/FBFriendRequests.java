/*
 * Counts incoming friend requests for the profile's user and stores the senders not yet known
 * locally. The constructor opens a FOLLOWERS Updates record whose before value is the last stored
 * value. execute then pages through me/friendrequests twenty at a time and fetches each unknown
 * sender through FBAccount as a follower who is not a friend. When a short page arrives, the
 * number of senders fetched is saved as the after value.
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
import com.almeren.twitterizator.Updates;
import com.almeren.types.Types;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFriendRequests extends FBCore {
    /**
     * Field initializers run after the FBCore constructor returns, so profile is already set here.
     */
    private Updates updates = new Updates(profile, Types.FOLLOWERS);
    /**
     * Counts only senders with no stored account, not every request.
     */
    private int result = 0;

    public FBFriendRequests(Context context, TProfile profile, List<String> permissions, Session.StatusCallback statusCallback) {
        super(context, profile, permissions, statusCallback);
        updates.setValueBefore(Updates.getLastValue(profile, Types.FOLLOWERS, null));
        updates.save();
    }

    @Override
    public void execute() {
        execute(null);
    }

    @Override
    public void execute(Request.Callback callback) {
        // defaultCallback is never assigned here, so every page, including those requested from
        // the callback, gets a fresh DefaultRequestCallback; state carries over because each
        // callback uses this object's fields.
        if (callback == null) callback = new DefaultRequestCallback();
        String path = "me/";
        Bundle params = new Bundle();
        params.putString("fields", "friendrequests" + getOffset());
        new Request(currentSession, path, params, HttpMethod.GET, callback).executeAsync();
    }

    private class DefaultRequestCallback implements Request.Callback {
        @Override
        public void onCompleted(Response response) {
            // Stays -1 when there is no graph object or the JSON lacks the list, so neither branch
            // below runs and nothing is saved.
            int size = -1;
            GraphObject graphObject = response.getGraphObject();
            if (graphObject != null) {
                JSONObject jsonObject = graphObject.getInnerJSONObject();
                try {
                    JSONArray list = jsonObject.getJSONObject("friendrequests").getJSONArray("data");
                    size = list.length();
                    for (int i = 0; i < list.length(); i++) {
                        // Advanced for each item, so the next request asks for the following page.
                        offset++;
                        JSONObject fAccount = list.getJSONObject(i);
                        long id = fAccount.getLong("id");
                        TAccount account = TAccount.getAccount(profile, id);
                        if (account == null) {
                            // Each unknown sender gets its own session and request; these fetches
                            // finish on their own and are not awaited before the count is saved.
                            FBAccount fb = new FBAccount(context, profile, null, null);
                            fb.setAccountId(id);
                            fb.setFollower(true);
                            fb.setFriend(false);
                            fb.execute();
                            result++;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Example: pages of 20, 20 and 7 make three requests, and the 7 ends paging and saves
            // result; a page of exactly 20 followed by an empty page ends on size 0.
            if (size > 0 && size == limit) FBFriendRequests.this.execute(defaultCallback);
            if (size >= 0 && size < limit) {
                // update 'friendrequest'
                updates.setValueAfter(result).save();
            }
        }
    }
}
