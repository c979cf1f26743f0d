// Stand-in for the Facebook SDK's AccessTokenSource: where a token came from.
package com.facebook;

/**
 * The app passes only null, since sign-in is not rebuilt and the token is the one stored with the
 * profile. No sources are listed for that reason.
 */
public enum AccessTokenSource {
}
