/*
 * Four distinct int constants, 0 to 3, used as request codes.
 */
package com.almeren.models;

public class RequestCode {
    public static final int ALL_USERS = 0;
    public static final int FOLLOWERS = 1;
    public static final int FRIENDS = 2;
    public static final int SETTINGS = 3;
}
