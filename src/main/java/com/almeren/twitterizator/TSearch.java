package com.almeren.twitterizator;

import android.database.Cursor;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;

/**
 * A saved search of a profile (table search) and its links to the accounts followed from its
 * results (table search_relations).
 */
public class TSearch {
    private TProfile profile;
    private String query;
    /**
     * Record id in the search table, 0 while the search is not stored.
     */
    private int id = 0;
    /**
     * Kept as stored and written back unchanged; 0 for a new search.
     */
    private double rating = 0;

    /**
     * Loads the stored search of this profile with the same text, if there is one.
     */
    public TSearch(TProfile profile, String query) {
        this.profile = profile;
        this.query = query;

        Cursor cursor = Twitterizator.db.getSearchQuery(profile, query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
                rating = cursor.getDouble(cursor.getColumnIndex("rating"));
            }
            cursor.close();
        }
    }

    /**
     * Inserts the search the first time and updates its row (and ts) afterwards.
     */
    public void save() {
        id = Twitterizator.db.saveSearch(profile, id, query, rating);
    }

    public String getQuery() {
        return query;
    }

    /**
     * Links the account to this search, saving the search first if it is not stored yet. The link
     * is toggled by DBManager.saveSearchRelations, so a second call for the same account removes
     * it. An account without a record id is not linked.
     */
    public void saveRelations(TAccount account) {
        if (account == null || account.getRecordId() <= 0) return;
        if (id <= 0) save();
        Twitterizator.db.saveSearchRelations(profile, account.getRecordId(), id);
    }

    /**
     * Removes every search link of the account for this profile.
     */
    public static void eraseUserRelations(TProfile profile, TAccount account) {
        if (account == null) return;
        Twitterizator.db.eraseUserSearchRelations(profile, account.getRecordId());
    }
}
