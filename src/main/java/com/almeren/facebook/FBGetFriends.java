/*
 * Brings the stored friend list of the profile's user, or of another user given by id, in line
 * with the Graph API. The constructor saves three Updates records, for new friends, lost friends
 * and the total, using their last values as before values. It also snapshots the account ids now
 * stored as friends. execute pages through friends twenty at a time: each friend is created or
 * refreshed as friend and follower, and each one not stored before gets a NEW_FRIEND operation.
 * After the last page, each snapshot id absent from every page is marked as neither, gets a
 * LOST_FRIEND operation, and the after values are saved.
 */
package com.almeren.facebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Filters;
import com.almeren.types.Subtypes;
import com.almeren.types.TOperation;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBGetFriends extends FBCore {
    private long accountId;
    /**
     * Initialised after the FBCore constructor returns, so profile is already set here.
     */
    private Updates updatesNew = new Updates(profile, Types.FRIENDS, Subtypes.NEW);
    private Updates updatesLost = new Updates(profile, Types.FRIENDS, Subtypes.LOST);
    private Updates updates = new Updates(profile, Types.FRIENDS);
    private int newFriends = 0;
    private int lostFriends = 0;
    private ArrayList<Long> fbAccounts = new ArrayList<Long>();
    /**
     * A snapshot of the user_id column taken in the constructor, before any page is saved.
     * fbAccounts collects the user ids of every page.
     */
    private ArrayList<Long> exists = new ArrayList<Long>();

    public FBGetFriends(Context context, TProfile profile, List<String> permissions, Session.StatusCallback statusCallback) {
        super(context, profile, permissions, statusCallback);

        updatesNew.setValueBefore(Updates.getLastValue(profile, Types.FRIENDS, Subtypes.NEW));
        updatesLost.setValueBefore(Updates.getLastValue(profile, Types.FRIENDS, Subtypes.LOST));
        updates.setValueBefore(Updates.getLastValue(profile, Types.FRIENDS, null));
        updatesNew.save();
        updatesLost.save();
        updates.save();

        Cursor cursor = Twitterizator.db.getAccounts(profile, Filters.FRIENDS, 0, 0L, "", null, false);
        if (cursor.moveToFirst()) {
            do {
                // Stored as boxed Longs; indexOf later compares them with equals, so matching is
                // by value.
                exists.add(cursor.getLong(cursor.getColumnIndex("user_id")));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public void execute() {
        execute(0L, null);
    }

    public void execute(Long accountId, Request.Callback callback) {
        // A zero id means the session's own user, e.g. 0 gives me/ and 12345 gives 12345/.
        String path = accountId == 0 ? "me/" : String.valueOf(accountId) + "/";
        if (callback == null) callback = new DefaultRequestCallback();
        this.accountId = accountId;
        // accountId and the callback are kept so the next page, which is requested from inside the
        // callback, goes to the same user with the same handler.
        defaultCallback = callback;

        Bundle params = new Bundle();
        params.putString("fields", "friends.fields(" + fieldsUser + ")" + getOffset());
        new Request(currentSession, path, params, HttpMethod.GET, callback).executeAsync();
    }

    private class DefaultRequestCallback implements Request.Callback {
        @Override
        public void onCompleted(Response response) {
            // Stays -1 when the graph object or the list is missing, so neither end branch runs
            // and no after value is saved.
            int size = -1;
            GraphObject graphObject = response.getGraphObject();
            if (graphObject != null) {
                JSONObject jsonObject = graphObject.getInnerJSONObject();
                try {
                    JSONArray list = jsonObject.getJSONObject("friends").getJSONArray("data");
                    size = list.length();
                    for (int i = 0; i < list.length(); i++) {
                        offset++;
                        JSONObject fAccount = list.getJSONObject(i);
                        TAccount account = TAccount.getAccount(profile, fAccount.getLong("id"));
                        boolean isNew = false;
                        if (account == null) {
                            account = new TAccount();
                            isNew = true;
                            newFriends++;
                        }
                        // Every returned user is stored as both friend and follower, whether new
                        // or not.
                        account = TAccount.fillAccount(account, profile, fAccount, true, true);
                        account.save();
                        if (isNew) {
                            // Links the operation to the new-friends Updates record through its
                            // id.
                            new TOperation(profile, account, updatesNew.getId(), TOperation.OperationTypes.NEW_FRIEND, TOperation.OperationFlags.FRIEND_REQUEST_OPEN).save();
                        }

                        // Collected across all pages, because the lost check runs only after the
                        // last one.
                        fbAccounts.add(fAccount.getLong("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // check for "next"
            if (size > 0 && size == limit) FBGetFriends.this.execute(accountId, defaultCallback);
            // A page shorter than limit, including an empty one, ends paging. Example: snapshot
            // {1, 2, 3} and pages returning {2, 3, 4} give 4 as new earlier and 1 as missing here,
            // so new is 1 and lost is 1.
            if (size >= 0 && size < limit) {
                for (Long id : exists)
                    if (fbAccounts.indexOf(id) == -1) {
                        // No longer a friend either way, so later runs and the totals leave it out.
                        TAccount account = TAccount.getAccount(profile, id);
                        account.setIsFriend(false);
                        account.setIsFollower(false);
                        account.save();
                        new TOperation(profile, account, updatesLost.getId(), TOperation.OperationTypes.LOST_FRIEND, null).save();
                        lostFriends++;
                    }

                updatesLost.setValueAfter(lostFriends).save();
                updatesNew.setValueAfter(newFriends).save();
                // The total is recounted from the database after the changes above, not derived
                // from new minus lost.
                updates.setValueAfter(Twitterizator.db.getCountAccounts(profile, Types.FRIENDS, PeriodTypes.NONE, 0)).save();
            }
        }
    }
}
