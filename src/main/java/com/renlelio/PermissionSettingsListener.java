/*
 * Handles the settings button of JsBridge's storage rationale dialog. It opens this app's system
 * details page, where storage can be granted, then cancels the dialog.
 */
package com.renlelio;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class PermissionSettingsListener implements DialogInterface.OnClickListener {

    final JsBridge jsBridge;

    PermissionSettingsListener(JsBridge jsBridge) {
        this.jsBridge = jsBridge;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + jsBridge.activity.getApplicationContext().getPackageName()));
        jsBridge.activity.startActivity(intent);
        // Nothing here reopens the image picker afterwards.
        dialog.cancel();
    }
}
