/*
 * Handles the close button of JsBridge's storage rationale dialog by cancelling it, so no
 * permission is requested.
 */
package com.renlelio;

import android.content.DialogInterface;

class PermissionCancelListener implements DialogInterface.OnClickListener {

    final JsBridge jsBridge;

    PermissionCancelListener(JsBridge jsBridge) {
        this.jsBridge = jsBridge;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
