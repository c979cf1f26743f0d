package com.almeren.tasks;

import android.content.Context;

import com.almeren.twitterizator.ErrorHandler;
import com.almeren.twitterizator.TSearch;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

import java.io.IOException;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class Search extends MainTasks<TaskResult> {
    private TSearch search;
    /**
     * Kept unless setResultType gets one of the three Query constants; any other string leaves the
     * current value.
     */
    private String resultType = "TIMELINE";

    public Search(Context c, Tasks.OnCompleteListener<TaskResult> listener) {
        super(c, listener);
    }

    public Search setResultType(String resultType) {
        // resultType must not be null.
        if (resultType.equals(Query.POPULAR)) {
            this.resultType = Query.POPULAR;
        }
        if (resultType.equals(Query.MIXED)) {
            this.resultType = Query.MIXED;
        }
        if (resultType.equals(Query.RECENT)) {
            this.resultType = Query.RECENT;
        }
        return this;
    }

    public Search setMaxId(long id) {
        result.maxId = id;
        return this;
    }

    public Search setSearch(TSearch search) {
        this.search = search;
        return this;
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {

            @Override
            public TaskResult runTask() throws IOException {
                // Uses the global profile, which is the one this constructor stored.
                Twitter twitter = Utils.getTwitter(context, Twitterizator.profile);
                QueryResult response;
                Query query = new Query();
                query.setQuery(search.getQuery());
                query.setResultType(resultType);
                query.setCount(Preferences.getLimit(context));
                // A maxId of 0 means the first page, with no upper bound.
                if (result.maxId > 0) {
                    query.setMaxId(result.maxId);
                }
                try {
                    response = twitter.search(query);
                    List<twitter4j.Status> statuses = response.getTweets();
                    if (statuses.size() == 0) {
                        // Nothing found: the listener receives result with an empty list.
                        return result;
                    }
                    // the last tweet is not added: its id becomes the max id of the next page.
                    // A page of one tweet is the last one, so that tweet is added.
                    boolean lastPage = statuses.size() == 1;
                    for (int i = 0; i < (lastPage ? 1 : statuses.size() - 1); i++) {
                        Status status = statuses.get(i);
                        if (!status.getUser().isProtected()) {
                            result.list.add(status);
                        }
                    }
                    // Twitter's max_id is inclusive, so the last tweet is left for the next
                    // request. For example, with 20 tweets, at most 19 are added and the 20th id
                    // becomes maxId. A single tweet is added and maxId moves below it.
                    // Protected users' tweets are also dropped, so fewer may be added.
                    result.maxId = statuses.get(statuses.size() - 1).getId() - (lastPage ? 1 : 0);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    result.error = ErrorHandler.twitterException(context, e);
                }
                return result;
            }
        };
    }
}
