package com.almeren.twitterizator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.almeren.settings.TTwitter;
import com.almeren.twitter.OAuthRequestTokenTask;
import com.almeren.twitter.RetrieveAccessTokenTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Twitter sign-in. It asks for a request token and opens the authorisation page
 * (OAuthRequestTokenTask); the browser comes back here with the callback, which
 * RetrieveAccessTokenTask trades for the access token. Declared singleTask, so the callback
 * arrives in onNewIntent.
 */
public class TwitterRetrieveTokenActivity extends BaseActivity {
    private static final String CALLBACK = "x-latify-oauth-twitter://callback";

    /**
     * Static, so the request token they hold is still there when the callback comes to a new
     * instance of this screen.
     */
    private static CommonsHttpOAuthConsumer consumer;
    private static CommonsHttpOAuthProvider provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);

        getSupportActionBar().hide();

        // Only the text of the shared layout is shown here; the buttons belong to
        // AddAccountActivity.
        findViewById(R.id.twitter).setVisibility(View.GONE);
        findViewById(R.id.google).setVisibility(View.GONE);
        findViewById(R.id.facebook).setVisibility(View.GONE);

        if (isCallback(getIntent()) && consumer != null) {
            retrieveAccessToken(getIntent().getData());
        }
        else {
            consumer = new CommonsHttpOAuthConsumer(TTwitter.CONSUMER_KEY, TTwitter.CONSUMER_SECRET);
            provider = new CommonsHttpOAuthProvider(TTwitter.getRequestTokenUrl(), TTwitter.getAccessTokenUrl(), TTwitter.getAuthorizeUrl());
            new OAuthRequestTokenTask(this, consumer, provider).execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (isCallback(intent))
            retrieveAccessToken(intent.getData());
    }

    private boolean isCallback(Intent intent) {
        Uri uri = intent.getData();
        return uri != null && uri.toString().startsWith(CALLBACK);
    }

    /**
     * The task stores the profile and opens FrontPageActivity with "isUpdate".
     */
    private void retrieveAccessToken(Uri uri) {
        new RetrieveAccessTokenTask(this, consumer, provider).execute(uri);
    }
}
