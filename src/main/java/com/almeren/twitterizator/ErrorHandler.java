/*
 * Turns a twitter4j exception into a message for the user by its error code. Known codes map to
 * string resources; any other code gives a fixed English text and is written to the app's error
 * log with its code and message.
 */
package com.almeren.twitterizator;

import android.content.Context;

import twitter4j.TwitterException;

public class ErrorHandler {
    public static String twitterException(Context context, TwitterException e) {
        final String message;

        switch(e.getErrorCode()) {
            case 88:
                message = context.getResources().getString(R.string.rate_limit);
                break;
            case 63:
                message = context.getResources().getString(R.string.user_suspendend);
                break;
            case 160:
                message = context.getResources().getString(R.string.you_already_requested_to_follow);
                break;
            case 34:
                message = context.getResources().getString(R.string.page_doesnt_exist);
                break;
            // twitter4j reports -1 when the response carried no error code; it is shown as no
            // connection.
            case -1:
                message = context.getResources().getString(R.string.no_internet_connection);
                break;
            default:
                message = "Unexpected error";
                // Only unmapped codes are logged, so mapped errors leave no log entry.
                Twitterizator.db.createLog(TLog.Types.ERROR, "twitter exception errcode " +
                        e.getErrorCode() + ", message " + e.getErrorMessage());
                e.printStackTrace();
        }

        return message;
    }
}
