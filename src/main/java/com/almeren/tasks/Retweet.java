/*
 * Retweets the status given to setStatus using the profile's Twitter client and reports the
 * outcome in result.resultCode.
 */
package com.almeren.tasks;

import android.content.Context;

import com.almeren.models.TProfile;
import com.almeren.utils.Utils;

import java.io.IOException;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class Retweet extends MainTasks<TaskResult> {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    private Status status;

    public Retweet(TProfile profile, Context context, Tasks.OnCompleteListener<TaskResult> listener) {
        super(profile, context, listener);
    }

    /**
     * Must be called before execute; runTask reads the status id.
     */
    public Retweet setStatus(Status status) {
        this.status = status;
        return this;
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<TaskResult>(context, listener) {

            @Override
            public TaskResult runTask() throws IOException {
                Twitter twitter = Utils.getTwitter(context, profile);
                // Set before the request so that a TwitterException leaves RESULT_ERROR. Only a
                // completed retweetStatus call changes it to RESULT_OK, and result.error stays
                // unset either way.
                result.resultCode = RESULT_ERROR;
                try {
                    twitter.retweetStatus(status.getId());
                    result.resultCode = RESULT_OK;
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
    }
}
