/*
 * Closes the download dialog by cancelling it when its button is pressed, with no other effect on
 * the download.
 */
package com.renlelio;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnClickListener {

    final DownloadStartListener listener;

    DownloadCancelListener(DownloadStartListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
