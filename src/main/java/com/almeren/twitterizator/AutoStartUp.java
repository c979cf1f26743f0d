/*
 * Receives any broadcast it is registered for, turning notifications on with 0L and starting the
 * report service.
 */
package com.almeren.twitterizator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almeren.utils.Utils;

public class AutoStartUp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.turnOnNotifications(context, 0L);
        Utils.turnOnReportService(context);
    }
}
