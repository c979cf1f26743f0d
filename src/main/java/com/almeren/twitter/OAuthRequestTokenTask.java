/*
 * Runs the first OAuth step off the main thread: it asks the provider for a request token with a
 * fixed callback URI, then opens the returned authorization URL in a browser view. Signpost keeps
 * the request token on the consumer, so RetrieveAccessTokenTask must later get the same consumer
 * and provider to exchange the verifier. Any caught signpost failure clears a flag that
 * onPostExecute checks on the main thread, where it shows a toast and returns to the front page.
 */
package com.almeren.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.almeren.twitterizator.FrontPageActivity;
import com.almeren.twitterizator.R;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class OAuthRequestTokenTask extends AsyncTask<Void, Void, Void>{
	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;
	private Context context;

    /**
     * Cleared only in the catch blocks of doInBackground and read in onPostExecute; AsyncTask runs
     * these in that order.
     */
    private boolean result = true;
	
	public OAuthRequestTokenTask(Context context,
			CommonsHttpOAuthConsumer consumer,
			CommonsHttpOAuthProvider provider) {
		this.consumer = consumer;
		this.provider = provider;
		this.context = context;
	}

	/**
	 * Retrieve the OAuth Request Token and present a browser to the user to authorize the token.
	 */@Override
	protected Void doInBackground(Void... params) {
		try {
			// Signpost returns the authorization page URL; that page redirects to the callback
			// URI, whose oauth_verifier parameter RetrieveAccessTokenTask reads.
			String url = provider.retrieveRequestToken(consumer, "x-latify-oauth-twitter://callback");
			Log.i("checker", "u: " + url);
			// NO_HISTORY keeps the browser page off the back stack once the user leaves it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_FROM_BACKGROUND);
			context.startActivity(intent);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
			result = false;
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
			result = false;
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
			result = false;
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
			result = false;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);

        // The context is cast to Activity here, so the task must be built with an Activity
        // context.
        if(!result) {
            Toast.makeText(context, context.getResources().getString(R.string.twitter_unavailable), Toast.LENGTH_LONG).show();
            context.startActivity(new Intent(context, FrontPageActivity.class));
            ((Activity)context).finish();
        }
	};
}
