/*
 * Holds fixed distribution settings and derives store choices from them. The distributor name
 * chooses which premium store link getPremiumUrlId returns, and showPremiumDialog builds its buy
 * button from that link. A distributor other than Google or Amazon gives -1, which means no
 * premium offer: the dialog is not shown and false is returned.
 */
package com.almeren.twitterizator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class Distribution {
    public static final String distributor = "google";
    public static final String name = "lookingforfriends";
    public static final boolean isPremium = false;

    public static boolean isGoogle() {
        return distributor.equals("google");
    }
    public static boolean isYandex() {
        return distributor.equals("yandex");
    }
    public static boolean isAmazon() {
        return distributor.equals("amazon");
    }

    /**
     * Read through isTest(); BaseActivity skips analytics sessions while it is true.
     */
    private static boolean isTest = true;
	public static boolean isTest() {
		return isTest;
	}

    public static boolean showPremiumDialog(final Context context, int message_id) {
        boolean result = false;

        int buy_link = getPremiumUrlId();
        if(buy_link != -1) {
            // A message_id of 0 selects the default premium message.
            int message = (message_id != 0) ? message_id : R.string.premium_dialog_message;

            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.premium_dialog_title))
                    .setMessage(context.getResources().getString(message))
                    .setPositiveButton(context.getResources().getString(R.string.buy), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            // The link is looked up again on click instead of reusing buy_link;
                            // both come from the same constants, so they match.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(Distribution.getPremiumUrlId())));
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
            // true only means the dialog was shown, not that anything was bought.
            result = true;
        }

        return result;
    }

    public static int getPremiumUrlId() {
        // -1 marks no link and cannot clash with a resource id, since those are positive.
        int buy_link = -1;
        if (Distribution.isGoogle())
            buy_link = R.string.google_paid;
        else if (Distribution.isAmazon())
            buy_link = R.string.amazon_paid;

        return buy_link;
    }
}
