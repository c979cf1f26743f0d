/*
 * Closes the profile removal confirmation when cancel is pressed, leaving the profile list as it
 * was.
 */
package com.almeren.adapters;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final AccountsAlertAdapter.AccountHolder holder;

    DismissDialogListener(AccountsAlertAdapter.AccountHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
