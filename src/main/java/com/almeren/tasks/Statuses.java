/*
 * Downloads mentions, or retweets of the profile's tweets, and stores them, counting in
 * result.results how many were not stored before. initTask derives since_id from the newest stored
 * mention. runTask then requests pages of 20, from the page set by setPage up to page 3, saving
 * each status. For retweets, it first asks for the retweets of each returned tweet and saves those
 * instead. When setFirstLaunch(true) was called, an Updates record is written afterwards with a
 * count from the database as its after-value.
 */
package com.almeren.tasks;

import android.content.Context;
import android.database.Cursor;

import com.almeren.models.TProfile;
import com.almeren.models.TStatus;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Utils;

import java.io.IOException;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class Statuses extends MainTasks<TaskResult> {
    private int page = 1;
    private long since_id;
    private Types type;
    /**
     * With 20 per page and a last page of 3, one execute requests at most 60 statuses; starting at
     * page 2, it requests two pages, 40 statuses.
     */
    private final int limit = 3;
    private final int count = 20;
    private boolean firstLaunch = false;

    public Statuses(TProfile profile, Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(profile, context, listener);
    }

    public Statuses setPage(int page) {
        this.page = page;
        return this;
    }

    /**
     * initTask replaces whatever is set here before the task runs.
     */
    public Statuses setSince_id(long id) {
        this.since_id = id;
        return this;
    }

    public Statuses setType(Types type) {
        this.type = type;
        return this;
    }

    public Statuses setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
        return this;
    }

    @Override
    protected void initTask() {
        // Recomputed on every execute from the newest stored mention; 0 when none is stored.
        // Retweets get no bound: retweets_of_me bounds the account's own tweets, which are older
        // than a stored retweet's id, and saveStatus skips retweets already stored.
        since_id = 0;
        Cursor cur = type == Types.MENTIONS ? Twitterizator.db.getLastRtMention(profile, type) : null;
        if (cur != null && cur.moveToFirst()) {
            since_id = Long.valueOf(cur.getString(cur.getColumnIndex("id")));
        }
        if (cur != null) cur.close();
        task = new Tasks.Task<TaskResult>(context, listener) {

            @Override
            public TaskResult runTask() throws IOException {
                try {
                    Twitter twitter = Utils.getTwitter(context, profile);
                    boolean isBreak = false;
                    // Starts from the page set by setPage, on every execute. An empty page does
                    // not end the loop; requests continue until limit.
                    int page = Statuses.this.page;
                    while (page <= limit) {
                        Paging paging = new Paging();
                        paging.setCount(count);
                        paging.setPage(page);
                        if (since_id > 0) {
                            paging.setSinceId(since_id);
                        }
                        ResponseList<Status> statuses;
                        if (type == Types.MENTIONS) {
                            statuses = twitter.getMentionsTimeline(paging);
                        } else {
                            statuses = twitter.getRetweetsOfMe(paging);
                        }
                        for (Status status : statuses) {
                            // Reaching the stored newest mention stops paging: the rest of this
                            // page is skipped and no later page is requested.
                            if (status.getId() == since_id) {
                                isBreak = true;
                                break;
                            }
                            if (type == Types.RETWEETS) {
                                // For RETWEETS each returned status is one of the profile's own
                                // tweets. One extra request per tweet fetches its retweets, and
                                // those are saved under the RETWEETS type.
                                ResponseList<Status> retweets = twitter.getRetweets(status.getId());
                                for (Status s : retweets) {
                                    // exists is checked before saveStatus, because after saving
                                    // the status would count as stored and results would not grow.
                                    if (!TStatus.exists(profile, s.getId(), type)) {
                                        result.results++;
                                    }
                                    TStatus.saveStatus(profile, s, type, context, false);
                                }
                            } else {
                                if (!TStatus.exists(profile, status.getId(), type)) {
                                    result.results++;
                                }
                                TStatus.saveStatus(profile, status, type, context, false);
                            }
                        }
                        page++;
                        if (isBreak) {
                            break;
                        }
                    }
                } catch (TwitterException e) {
                    e.printStackTrace();
                }

				/*
                 * if task is started on first launch of app, then after
				 * finishing it, we must create an Update object(RTs or
				 * mentions).
				 */
                if (firstLaunch) {
                    Updates update = new Updates(profile, type);
                    // With a before-value of 0, the after-value counted from the database is the
                    // whole change recorded for a first launch.
                    update.setValueBefore(0L);
                    update.setValueAfter(Twitterizator.db.getStatusCount(
                            profile, type, PeriodTypes.NONE, -1, 0L, false));
                    update.save();
                }
                return result;
            }
        };
    }
}
