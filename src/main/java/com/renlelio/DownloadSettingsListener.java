/*
 * Handles the settings button of a download dialog. It opens this app's system details screen
 * through the DownloadStartListener's activity, then cancels the dialog.
 */
package com.renlelio;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class DownloadSettingsListener implements DialogInterface.OnClickListener {

    final DownloadStartListener listener;

    DownloadSettingsListener(DownloadStartListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package: URI built from the app's own package name opens this app's page rather than
        // a list of apps.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + listener.activity.getApplicationContext().getPackageName()));
        listener.activity.startActivity(intent);
        dialog.cancel();
    }
}
