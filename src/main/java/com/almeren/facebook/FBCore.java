/*
 * Base for the Graph API requests: the constructor opens a Facebook Session for the profile from
 * its stored token, and subclasses override execute to send requests over it and report to the
 * listener. Paging state lives here, and the paging subclasses advance offset for each item
 * received and build the next page's modifier with getOffset.
 */
package com.almeren.facebook;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.Session;
import com.almeren.async_tasks.TOnCompleteListener;
import com.almeren.models.TProfile;

import java.util.Date;
import java.util.List;

public class FBCore {
    public static final String appId = "YOUR_FACEBOOK_APP_ID";
    private static final String secret = "YOUR_FACEBOOK_APP_SECRET";

    protected TProfile profile;
    protected Session currentSession;
    protected Context context;
    protected List<String> permissions;
    protected Session.StatusCallback statusCallback;
    /**
     * Fields that subclasses ask for on each user, including a large picture.
     */
    protected String fieldsUser = "id,name,picture.type(large),cover,about,gender,username,location";
    protected TOnCompleteListener listener;
    protected Request.Callback defaultCallback;
    protected int offset;
    /**
     * Page size; the paging subclasses treat a page shorter than this as the last one.
     */
    protected final int limit = 20;

    public FBCore(Context context, TProfile profile, List<String> permissions, Session.StatusCallback statusCallback){
        this.profile = profile;
        this.context = context;
        this.permissions = permissions;
        this.statusCallback = statusCallback;

        initSession();
    }

    /**
     * Runs inside the constructor, before any subclass field initializer. The stored token is
     * wrapped with no expiry, refresh date or source, and the session is opened from it directly;
     * statusCallback is told of state changes.
     */
    private void initSession() {
        currentSession = new Session.Builder(context).setApplicationId(appId).build();
        Date expiresDate = null;
        Date lastRefreshDate = null;
        AccessTokenSource accessTokenSource = null;
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(profile.token, expiresDate, lastRefreshDate,
                accessTokenSource, permissions);
        currentSession.open(accessToken, statusCallback);
    }

    /**
     * Example: offset 40 gives .offset(40).limit(20), which is appended to a field name to ask for
     * items 41 to 60.
     */
    protected String getOffset(){
        return ".offset(" + offset + ").limit(" + limit+ ")";
    }

    /**
     * Empty by default; subclasses override it.
     */
    public void execute(){
    }

    public void execute(Request.Callback callback){
    }

    public void setListener(TOnCompleteListener listener){
        this.listener = listener;
    }
}
