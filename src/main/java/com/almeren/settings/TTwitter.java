package com.almeren.settings;

/**
 * The app's Twitter credentials and the OAuth provider's addresses. The addresses are read from
 * the same system properties that point twitter4j at its server, with Twitter's own addresses as
 * defaults.
 */
public class TTwitter {
    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    public static String getRequestTokenUrl() {
        return System.getProperty("twitter4j.oauth.requestTokenURL", "https://api.twitter.com/oauth/request_token");
    }

    public static String getAccessTokenUrl() {
        return System.getProperty("twitter4j.oauth.accessTokenURL", "https://api.twitter.com/oauth/access_token");
    }

    public static String getAuthorizeUrl() {
        return System.getProperty("twitter4j.oauth.authorizationURL", "https://api.twitter.com/oauth/authorize");
    }
}
