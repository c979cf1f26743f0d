// Stand-in for the Facebook SDK's AccessToken: holds the token string stored with the profile.
package com.facebook;

import java.util.Date;
import java.util.List;

/**
 * Sign-in is not rebuilt, so only the token string is kept; Request sends it as access_token.
 */
public final class AccessToken {
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    /**
     * The dates, source and permissions are accepted as the app passes them (all may be null)
     * and are not used.
     */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken);
    }

    String getToken() {
        return token;
    }
}
