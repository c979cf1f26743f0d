// Stand-in for the Facebook SDK's Session: holds the application id and the access token that
// Request sends. There is no sign-in flow.
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Built with Builder, then opened with the profile's stored token.
 */
public class Session {
    /**
     * The app only passes these along (null in its own calls); the stand-in has no state changes
     * to report, so the interface has no methods.
     */
    public interface StatusCallback {
    }

    public static final class Builder {
        private String applicationId;

        /**
         * The context is not needed, since nothing is stored on the device.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    private final String applicationId;
    private AccessToken accessToken;

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Keeps the token for later requests. The callback may be null.
     */
    public final void open(AccessToken accessToken, StatusCallback callback) {
        this.accessToken = accessToken;
        Log.d("Session", "opened for application " + applicationId
                + (getTokenString() != null ? " with a token" : " without a token"));
    }

    /**
     * The token string, or null when the session was not opened or was opened with no token.
     */
    String getTokenString() {
        return accessToken != null ? accessToken.getToken() : null;
    }
}
