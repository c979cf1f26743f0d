/*
 * Pulls the current profile's Facebook notifications with an FQL query and stores each unseen one
 * as a NOTIFICATIONS status. The constructor limits the query to ids above the newest stored
 * notification and records the updates counter's starting value. execute sends the query
 * asynchronously, and the default callback saves each new row. It queues rows whose sender has no
 * stored account under the sender id, and after the last row it starts one FBAccount lookup per
 * queued sender, whose completion attaches the account and saves those statuses again. The
 * callback then stores result, the count of newly saved rows, as the updates value after.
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
import com.almeren.async_tasks.TOnCompleteListener;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.models.TStatus;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBNotifications extends FBCore {
    /**
     * Base FQL text; the constructor appends at most one id filter to it.
     */
    private String query = "SELECT created_time,notification_id, sender_id, title_html, body_html, href FROM notification "
            + "WHERE recipient_id=me() ";
    /**
     * Maps a sender id to the statuses saved without an account, which wait for saveNullAccounts
     * to fill the account in.
     */
    private HashMap<Long, ArrayList<TStatus>> statuses = new HashMap<Long, ArrayList<TStatus>>();
    /**
     * Field initializers run after the FBCore constructor, so this sees the profile field as that
     * constructor left it.
     */
    private Updates updates = new Updates(profile, Types.NOTIFICATIONS);

    /**
     * Incremented by saveStatus for each newly saved notification.
     */
    private int result = 0;

    public FBNotifications(Context context, TProfile profile, List<String> permissions, Session.StatusCallback callback) {
        super(context, profile, permissions, callback);

        // If the last stored notification has id 500, the query gains " AND notification_id > 500"
        // and only newer notifications are fetched; with no row the query stays unfiltered.
        Cursor cursor = Twitterizator.db.getLastRtMention(profile, Types.NOTIFICATIONS);
        if (cursor != null) {
            if (cursor.moveToFirst()) query += " AND notification_id > " + cursor.getLong(cursor.getColumnIndex("id"));
            cursor.close();
        }

        updates.setValueBefore(Updates.getLastValue(profile, Types.NOTIFICATIONS, null));
    }

    @Override
    public void execute() {
        execute(null);
    }

    @Override
    public void execute(Request.Callback callback) {
        // Without a callback from the caller, the default one parses and stores the response.
        if (callback == null) callback = new DefaultRequestCallback();

        String method = "/fql";
        Bundle bundle = new Bundle();
        bundle.putString("q", query);
        // GET on /fql with the query as q; executeAsync returns at once and the callback runs when
        // the response arrives.
        Request request = new Request(currentSession, method, bundle, HttpMethod.GET, callback);
        request.executeAsync();
    }

    /**
     * Returns null when the notification is already stored, which lets callers tell new rows
     * apart. created_time arrives in seconds and is kept in milliseconds, so 1500 becomes 1500000.
     */
    private TStatus saveStatus(TAccount account, long id, String message, long ts) {
        TStatus status = null;

        if (!TStatus.exists(profile, id, Types.NOTIFICATIONS)) {
            status = new TStatus();
            status.profile = profile;
            status.account = account;
            status.id = id;
            status.ts = ts * 1000;
            status.type = Types.NOTIFICATIONS;
            status.value = message;
            status.save();
            result++;
        }

        return status;
    }

    private void saveNullAccounts() {
        // The size check is needed because the do-while calls next() before any hasNext() test.
        if (statuses.size() > 0) {
            Iterator<Map.Entry<Long, ArrayList<TStatus>>> i = statuses.entrySet().iterator();
            do {
                Map.Entry<Long, ArrayList<TStatus>> pairs = i.next();
                long id = pairs.getKey();
                final ArrayList<TStatus> list = pairs.getValue();
                // Each sender gets its own lookup, marked as follower and not friend. Its listener
                // captures that sender's list and saves each status again with the account it
                // receives.
                FBAccount fbAccount = new FBAccount(context, profile, null, null);
                fbAccount.setAccountId(id);
                fbAccount.setFollower(true);
                fbAccount.setListener(new TOnCompleteListener() {
                    @Override
                    public void onComplete(TAccount account) {
                        for (TStatus status : list) {
                            status.account = account;
                            status.save();
                        }
                    }
                });
                fbAccount.setFriend(false);
                fbAccount.execute();
            } while (i.hasNext());
        }
    }

    private class DefaultRequestCallback implements Request.Callback {
        @Override
        public void onCompleted(Response response) {
            // Without a graph object nothing is parsed, but the updates value is still saved.
            GraphObject graph = response.getGraphObject();
            if (graph != null) {
                JSONObject object = graph.getInnerJSONObject();
                try {
                    JSONArray array = object.getJSONArray("data");
                    // saveNullAccounts runs once, when i reaches this last index; an empty data
                    // array gives -1, so no lookups start.
                    int end = array.length() -1;

                    for (int i=0; i<array.length(); i++) {
                        object = array.getJSONObject(i);
                        long notification_id = object.getLong("notification_id");
                        long sender_id = object.getLong("sender_id");
                        long created_time = object.getLong("created_time");
                        // Only title_html becomes the status text.
                        String message = object.getString("title_html");

                        // Null when the sender has no stored account for this profile.
                        TAccount account = TAccount.getAccount(profile, sender_id);
                        TStatus status = saveStatus(account, notification_id, message, created_time);

                        // Only notifications saved just now without an account are queued; already
                        // stored ones return null and are skipped.
                        if (account == null && status != null) {
                            ArrayList<TStatus> list = new ArrayList<TStatus>();
                            // Rows from the same sender share one list, so two notifications from
                            // sender 7 give a two-element list under key 7.
                            if (statuses.containsKey(sender_id)) {
                                list = statuses.get(sender_id);
                                statuses.remove(sender_id);
                            }

                            list.add(status);
                            statuses.put(sender_id, list);
                        }

                        if (end == i) saveNullAccounts();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            updates.setValueAfter(result);
            updates.save();
        }
    }
}
