/*
 * Runs the second OAuth step: it takes the callback Uri, trades its oauth_verifier for an access
 * token through the consumer and provider that got the request token, and builds a twitter4j
 * client from the app's consumer keys and that token. It then scans the stored profiles for the
 * token's user id. If none matches, it saves a new profile, makes it the current one in the
 * preferences and reloads the app's profile and user data. On the main thread it reports a
 * failure, then opens the front page and closes the calling activity.
 */
package com.almeren.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.almeren.models.TAccount;
import com.almeren.settings.TTwitter;
import com.almeren.twitterizator.FrontPageActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.TSystem;
import com.almeren.utils.Preferences;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void>{
	/**
	 * exists is set when a stored profile has the token's user id, and failed when any step in the
	 * try throws; both are written in the background and read in onPostExecute.
	 */
	private boolean exists;
	private boolean failed;

	private Context context;
	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;



	public RetrieveAccessTokenTask(Context context, CommonsHttpOAuthConsumer consumer, CommonsHttpOAuthProvider provider) {
		this.context = context;
		this.consumer = consumer;
		this.provider = provider;
	}

	/**
	 * Retrieve the oauth_verifier, and store the oauth and oauth_token_secret for future API calls.
	 */@Override
	 protected Void doInBackground(Uri... params) {
		 final Uri uri = params[0];
		 // getQueryParameter gives null when the callback has no oauth_verifier.
		 final String oauth_verifier = uri.getQueryParameter("oauth_verifier");
		 try {
			 // On success signpost replaces the consumer's token and secret with the access pair
			 // read just below.
			 provider.retrieveAccessToken(consumer, oauth_verifier);

			 final AccessToken accessToken = new AccessToken(consumer.getToken(), consumer.getTokenSecret());
			 Twitter twitter = new TwitterFactory().getInstance();
			 twitter.setOAuthConsumer(TTwitter.CONSUMER_KEY, TTwitter.CONSUMER_SECRET);

			 twitter.setOAuthAccessToken(accessToken);

             long accountId = accessToken.getUserId();
             exists = false;
             Cursor cursor = Twitterizator.db.getProfiles();
             // Scans all profiles and stops at the first row whose "id" equals the token's user
             // id.
             if(cursor!=null && cursor.moveToFirst()) {
                 do {
                     exists = (cursor.getLong(cursor.getColumnIndex("id")) == accountId);

                     if(exists) {
                         cursor.getLong(cursor.getColumnIndex("_id"));
                         break;
                     }
                 } while(cursor.moveToNext());
             }
             // Closed whether or not a match was found, since the break only leaves the loop.
             if(cursor!=null) cursor.close();

             if(!exists) {
                 // The returned profile id is stored as current before the app reloads its
                 // profile, and updateUser then reads Twitterizator.profile, so these calls must
                 // run in this order.
                 long profileId = Twitterizator.db.updateProfile(0L, twitter.getId(), twitter.getScreenName(), consumer.getToken(), consumer.getTokenSecret(), TSystem.TWITTER, true);
                 Preferences.setProfileId(context, profileId);
                 Twitterizator.getInstance().updateProfile();

                 TAccount.updateUser(context, Twitterizator.profile, Twitterizator.profile.accountId, null);
             }

		 } catch (Exception e) {
			 // Every failure, including a rejected verifier, is told to the user. The front page
			 // still opens, without a first load.
			 e.printStackTrace();
			 failed = true;
		 }
		 return null;
	 }

 	@Override
 	protected void onPostExecute(Void v) {
		 super.onPostExecute(v);

         if(failed) Toast.makeText(context, R.string.twitter_unavailable, Toast.LENGTH_LONG).show();
         Intent intent = new Intent(context, FrontPageActivity.class);
         // True when no matching profile was found and nothing failed.
         intent.putExtra("isUpdate", !exists && !failed);
		 // The front page opens even after a failure. The calling activity is then finished, so
		 // the context must be an Activity.
		 context.startActivity(intent);
		 ((Activity)context).finish();
	 }

}
